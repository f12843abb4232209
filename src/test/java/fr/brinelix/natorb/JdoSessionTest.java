/*
 * Runs NatOrbSession over the "jdo" session from nat-orb.xml with Book entities. Before each test,
 * fill deletes every book found by a query, commits, and inserts three books in a second
 * transaction. The tests cover transactions, JDOQL filters (&&, ==, "ascending"/"descending") with
 * positional parameters, ranges, raw SQL, and detach/reattach across a closed session.
 */
package fr.brinelix.natorb;

import static org.junit.Assert.*;

import fr.brinelix.natorb.jdo.Book;
import fr.brinelix.natorb.utils.NatOrbUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** JDO sessions through the factory class the code names (a stand-in handing on to DataNucleus). */
public class JdoSessionTest {

    private NatOrbSession session;

    @BeforeClass
    public static void init() {
        NatOrbUtil.init("nat-orb.xml");
    }

    /** Three books: Alpha 100 pages, Beta 200, Gamma 300. */
    @Before
    public void fill() {
        session = NatOrbUtil.getSession("jdo");
        // Deletes are committed in their own transaction before books with the same ids are
        // inserted again.
        NatTransaction tx = session.beginTransaction();
        for (Object book : session.executeOrbQuery(Book.class)) {
            session.delete(book);
        }
        tx.commit();
        tx = session.beginTransaction();
        session.insert(new Book(1, "Alpha", 100, new Date(1000)));
        session.insert(new Book(2, "Beta", 200, new Date(2000)));
        session.insert(new Book(3, "Gamma", 300, new Date(3000)));
        tx.commit();
    }

    @After
    public void close() {
        NatOrbUtil.closeAllSessions();
    }

    private static List<String> titles(Collection<?> books) {
        List<String> titles = new ArrayList<String>();
        for (Object b : books) {
            titles.add(((Book) b).getTitle());
        }
        return titles;
    }

    @Test
    public void rowsInTransactions() {
        NatTransaction tx = session.beginTransaction();
        assertTrue(tx.isActive());
        Book alpha = session.getOrbObject(Book.class, 1L);
        alpha.setPages(150);
        session.update(alpha);
        session.saveOrUpdate(new Book(4, "Delta", 400, null));
        session.delete(session.getOrbObject(Book.class, 2L));
        // The JDO object id is a LongIdentity wrapping the key, not the plain Long returned by
        // Hibernate.
        assertEquals(1L, ((javax.jdo.identity.LongIdentity) session.getOrbObjectId(alpha)).getKey());
        tx.commit();
        assertFalse(tx.isActive());
        // After commit Beta is gone and Delta added; ordered by title this gives Alpha, Delta,
        // Gamma.
        assertEquals(Arrays.asList("Alpha", "Delta", "Gamma"), titles(session.executeOrbQuery(Book.class, "", "title ascending")));
        assertEquals(150, session.getOrbObject(Book.class, 1L).getPages());

        tx = session.beginTransaction();
        session.insert(new Book(5, "Epsilon", 500, null));
        // Rollback discards Epsilon, leaving the three books committed above.
        tx.rollBack();
        assertEquals(3, session.executeOrbQuery(Book.class).size());

        Book gamma = session.getOrbObject(Book.class, 3L);
        session.executeSqlCall("UPDATE BOOK SET PAGES = 333 WHERE ID = 3");
        session.refresh(gamma);
        assertEquals(333, gamma.getPages());
    }

    @Test
    public void queries() {
        assertEquals(3, session.executeOrbQuery(Book.class).size());
        assertEquals(Arrays.asList("Beta"), titles(session.executeOrbQuery(Book.class, "title = 'Beta'")));
        assertEquals(Arrays.asList("Gamma", "Beta"),
                titles(session.executeOrbQuery(Book.class, "pages >= 200 && pages != 0", "title descending")));

        // Positional parameters count from 0: pages between 50 and 350 with Alpha excluded leaves
        // Beta 200 and Gamma 300.
        NatOrbQuery<Book> between = session.createOrbQuery(Book.class, "? < pages && pages < ? && title != ?", "pages ascending");
        between.setIntegerParameter(0, 50);
        between.setIntegerParameter(1, 350);
        between.setStringParameter(2, "Alpha");
        assertEquals(Arrays.asList("Beta", "Gamma"), titles(between.execute()));

        NatOrbQuery<Book> ranged = session.createOrbQuery(Book.class, "", "pages ascending");
        // setRange takes a first index and a count: in page order Alpha, Beta, Gamma, (1, 2) gives
        // Beta, Gamma, and (2, 2) finds only Gamma left.
        ranged.setRange(1, 2);
        assertEquals(Arrays.asList("Beta", "Gamma"), titles(ranged.execute()));
        ranged.setRange(2, 2);
        assertEquals(Arrays.asList("Gamma"), titles(ranged.execute()));

        NatOrbQuery<Book> dated = session.createOrbQuery(Book.class, "published < ?");
        // 2500 ms falls after Alpha (1000) and Beta (2000) but before Gamma.
        dated.setDateParameter(0, new Date(2500));
        assertEquals(2, dated.execute().size());

        NatOrbQuery<Book> single = session.createOrbQuery(Book.class, "title == ?");
        single.setStringParameter(0, "Gamma");
        assertEquals(300, single.uniqueResult().getPages());

        // For this backend, executing the count query yields one entry per matching book: Beta and
        // Gamma.
        assertEquals(2, session.createCountQuery(Book.class, "pages > 150").execute().size());
    }

    @Test
    public void sqlStatements() {
        // Here getNamedQuery takes raw SQL text and returns one entry per row; a single column
        // comes back as plain values.
        assertEquals(3, session.getNamedQuery("SELECT TITLE FROM BOOK").execute().size());
        assertEquals(Arrays.asList("Beta"), titles(session.executeNqlStatment(Book.class, "SELECT * FROM BOOK WHERE PAGES = 200")));
        assertEquals(1, session.executeSqlCall("UPDATE BOOK SET TITLE = 'B' WHERE ID = 2"));
        assertEquals(Arrays.asList("B"), session.getNamedQuery("SELECT TITLE FROM BOOK WHERE ID = 2").execute());
        // The SQL rename changed only the title, so pages == 200 still finds the book.
        assertEquals(1, session.executeOrbQuery(Book.class, "pages == 200").size());
    }

    @Test
    public void detachAndReattach() {
        Book alpha = session.getOrbObject(Book.class, 1L);
        // The detached copy returned here is the one edited and later reattached.
        Book detached = (Book) session.detachOrbObject(alpha);
        Collection<Book> all = session.executeOrbQuery(Book.class, "pages > 150", "pages ascending");
        session.detachOrbCollection(all);
        NatOrbUtil.closeSession("jdo");
        assertFalse(session.isOpen());

        // Edits made while no session is open; the new transaction's reattach and commit write
        // them. In page order the first detached book is Beta.
        detached.setTitle("Alpha 2");
        all.iterator().next().setTitle("Beta 2");
        session = NatOrbUtil.getSession("jdo");
        NatTransaction tx = session.beginTransaction();
        session.reattachOrbObject(detached);
        session.reattachOrbCollection(all);
        tx.commit();
        assertEquals(Arrays.asList("Alpha 2", "Beta 2", "Gamma"), titles(session.executeOrbQuery(Book.class, "", "pages ascending")));
    }
}
