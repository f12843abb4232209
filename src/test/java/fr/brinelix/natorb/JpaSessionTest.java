/*
 * Drives EclipseLink-backed JPA sessions ("jpa", "jpaUser", "jpaFlush") through NatOrbSession.
 * Before each test, fill empties EVENT, reuses HibernateSessionTest.fill for the same three
 * people, closes all sessions and clears the new one, so no entity starts managed. After each
 * test, open transactions are rolled back before sessions close. Queries built with createOrbQuery
 * go through session.createQuery and setAllParameters before execute, in that order.
 */
package fr.brinelix.natorb;

import static org.junit.Assert.*;

import fr.brinelix.natorb.jpa.Event;
import fr.brinelix.natorb.model.Person;
import fr.brinelix.natorb.utils.NatOrbUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.persistence.jpa.JpaEntityManager;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** JPA sessions (types "EJB3" and "JPA") over EclipseLink, application-managed and RESOURCE_LOCAL. */
public class JpaSessionTest {

    private NatOrbSession session;

    @BeforeClass
    public static void init() {
        NatOrbUtil.init("nat-orb.xml");
    }

    @Before
    public void fill() {
        session = NatOrbUtil.getSession("jpa");
        NatTransaction tx = session.beginTransaction();
        session.executeSqlCall("DELETE FROM EVENT");
        tx.commit();
        HibernateSessionTest.fill(session);
        NatOrbUtil.closeAllSessions();
        session = NatOrbUtil.getSession("jpa");
        session.clear();
    }

    @After
    public void close() {
        // Needed because lifeCyclesAndTypes begins transactions through
        // NatOrbUtil.beginTransaction and never commits them.
        NatOrbUtil.rollbackAllTransactions();
        NatOrbUtil.closeAllSessions();
    }

    @Test
    public void lifeCyclesAndTypes() {
        assertTrue(session.isOpen());

        NatOrbSession user = NatOrbUtil.getSession("jpaUser");
        // "jpaUser" stays closed until a user session id is set, and removing that id closes the
        // session again.
        assertFalse(user.isOpen());
        NatOrbUtil.setUserSessionId("u1");
        NatOrbSession selected = NatOrbUtil.getSession("jpaUser");
        assertTrue(selected.isOpen());
        assertEquals("Ann", selected.getOrbObject(Person.class, 1L).getName());
        NatOrbUtil.removeUserSessionId("u1");
        assertFalse(selected.isOpen());

        NatOrbSession typedJpa = NatOrbUtil.getSession("jpaFlush");
        assertEquals("JPA", typedJpa.getTypeOfSession());
        NatOrbUtil.beginTransaction("jpaFlush");
        Person dan = new Person(4, "Dan", 20);
        typedJpa.insert(dan);
        // On "jpaFlush" the insert is not yet visible to SQL in the same transaction, while the
        // same step on "jpa" below finds Eve at once.
        assertEquals(0, typedJpa.executeSQLStatment("SELECT NAME FROM PERSON WHERE ID = 4").size());
        assertTrue(typedJpa.isEntityManaged(dan));
        // clearSession detaches every entity, so dan is no longer managed.
        NatOrbUtil.clearSession("jpaFlush");
        assertFalse(typedJpa.isEntityManaged(dan));

        NatOrbUtil.beginTransaction("jpa");
        session.insert(new Person(5, "Eve", 20));
        assertEquals(1, session.executeSQLStatment("SELECT NAME FROM PERSON WHERE ID = 5").size());
    }

    @Test
    public void rowsInTransactions() {
        NatTransaction tx = session.beginTransaction();
        assertTrue(tx.isActive());
        assertFalse(tx.getRollbackOnly());
        session.insert(new Person(4, "Dan", 20));
        Person ann = session.getOrbObject(Person.class, 1L);
        session.lock(ann);
        ann.setAge(31);
        session.update(ann);
        Person bob = new Person(2, "Bobby", 41);
        // A new instance carrying the existing id 2 replaces Bob's row.
        session.saveOrUpdate(bob);
        session.delete(session.getOrbObject(Person.class, 3L));
        tx.commit();
        assertFalse(tx.isActive());

        // Clearing makes the reads below come from committed rows rather than managed instances.
        session.clear();
        assertEquals(31, session.getOrbObject(Person.class, 1L).getAge());
        assertEquals("Bobby", session.getOrbObject(Person.class, 2L).getName());
        assertEquals("Dan", session.getOrbObject(Person.class, 4L).getName());
        assertNull(session.getOrbObject(Person.class, 3L));

        tx = session.beginTransaction();
        session.insert(new Person(6, "Fay", 20));
        tx.rollBack();
        session.clear();
        assertNull(session.getOrbObject(Person.class, 6L));

        Person dan = session.getOrbObject(Person.class, 4L);
        tx = session.beginTransaction();
        session.executeSqlCall("UPDATE PERSON SET AGE = 22 WHERE ID = 4");
        tx.commit();
        session.refresh(dan);
        assertEquals(22, dan.getAge());
    }

    @Test
    public void queries() {
        NatOrbQuery<Person> older = session.createOrbQuery(Person.class, "Person.age > :age", "Person.name");
        older.setIntegerParameter("age", 35);
        // createQuery builds the backend query, and setAllParameters then pushes the stored
        // bindings into it; execute runs after both.
        session.createQuery(older);
        older.setAllParameters();
        assertEquals(Arrays.asList("Bob", "Cid"), HibernateSessionTest.names(older.execute()));

        NatOrbQuery<Person> all = session.createQuery(session.createOrbQuery(Person.class, "", "Person.age"));
        all.setFirst(1);
        all.setAllParameters();
        assertEquals(Arrays.asList("Bob", "Cid"), HibernateSessionTest.names(all.execute()));
        all.setRange(0, 2);
        all.setAllParameters();
        assertEquals(Arrays.asList("Ann", "Bob"), HibernateSessionTest.names(all.execute()));

        // JPA positional parameters are numbered from 1, as in ?1.
        NatOrbQuery<Person> one = session.createQuery(session.createOrbQuery(Person.class, "Person.id = ?1"));
        one.setLongParameter(1, 3L);
        one.setAllParameters();
        assertEquals("Cid", one.uniqueResult().getName());

        assertEquals(Arrays.asList("Cid", "Bob"), HibernateSessionTest.names(session.executeOrbQuery(Person.class, "Person.age > 35", "Person.name desc")));
        assertEquals(3, session.executeOrbQuery(Person.class).size());
        assertEquals(1, session.executeOrbQuery(Person.class, "Person.name = 'Ann'").size());
        assertEquals(Arrays.asList("Ann", "Cid"),
                HibernateSessionTest.names(session.executeOrbQuery(Person.class, "c.name = 'Paris' and Person.contactPerson IS NULL", "Person.name", "City c:Person.city = c")));

        NatOrbQuery<Person> byName = session.getNamedQuery("Person.byName");
        byName.setStringParameter("name", "Bob");
        byName.setAllParameters();
        assertEquals(40, byName.uniqueResult().getAge());

        // A native query takes SQL where and order clauses: NAME <> 'Bob' ordered by NAME gives
        // Ann, Cid.
        NatOrbQuery<Person> nativeQuery = session.createOrbNativeQuery(Person.class, "NAME <> 'Bob'", "NAME", "");
        session.createQuery(nativeQuery);
        nativeQuery.setAllParameters();
        assertEquals(Arrays.asList("Ann", "Cid"), HibernateSessionTest.names(nativeQuery.execute()));

        assertEquals(3, session.getCount(Person.class));
        assertEquals(2, session.getCount(Person.class, "Person.age > 35"));
        assertEquals(1, session.createCountQuery(Person.class, "Person.age > 45").uniqueIntResult());
        // The native count uses column names: AGE < 45 counts Ann and Bob.
        assertEquals(2, session.createNativeCountQuery(Person.class, "AGE < 45").uniqueIntResult());

        // Here single-column SQL rows come back as plain values, unlike the Object[] rows of the
        // Hibernate session.
        assertEquals(Arrays.asList("Bob", "Cid"),
                session.executeSQLStatment("SELECT NAME FROM PERSON WHERE AGE > ? AND NAME <> ? ORDER BY NAME", new Object[] { 35, "Ann" }));
        assertEquals(Arrays.asList("Bob", "Cid"),
                HibernateSessionTest.names(session.executeNqlStatment(Person.class, "SELECT * FROM PERSON WHERE AGE > 35 ORDER BY NAME")));
        try {
            session.executeNqlStatment(Person.class, "SELECT * FROM NOTHING");
            fail();
        } catch (OrbException expected) {
            assertTrue(expected.getMessage().contains("Error in NatQuery Execution"));
        }
        NatTransaction tx = session.beginTransaction();
        assertEquals(2, session.executeSqlCall("UPDATE PERSON SET RANK = 1 WHERE AGE < 45"));
        tx.commit();
        // The existing ORDER BY clause is replaced by the one passed in, not appended to.
        assertEquals("SELECT a FROM Person a ORDER BY a.age", session.addOrderBy(true, "a.age", "SELECT a FROM Person a ORDER BY a.name"));
    }

    @Test
    public void cacheAndState() {
        Person ann = session.getOrbObject(Person.class, 1L);
        assertTrue(session.isEntityManaged(ann));
        assertEquals(1L, session.getOrbObjectId(ann));
        // Ann was read through the session, so she and her name attribute report as loaded.
        assertTrue(session.isLoaded(ann));
        assertTrue(session.isLoaded(ann, "name"));
        assertTrue(session.isOrbObjectInCache(Person.class, 1L));
        session.removeOrbObjectInCache(Person.class, 1L);
        assertFalse(session.isOrbObjectInCache(Person.class, 1L));

        session.detachOrbObject(ann);
        assertFalse(session.isEntityManaged(ann));
        // Reattaching merges and returns a managed instance; the assertions follow merged, not
        // ann.
        Person merged = session.reattachOrbObject(ann);
        assertTrue(session.isEntityManaged(merged));
        session.clear();
        assertFalse(session.isEntityManaged(merged));
    }

    @Test
    public void eclipseLinkHooks() {
        // GregorianCalendar months start at 0, so this is 2 January 2024; the Event mapping stores
        // it in DAY as the text 20240102.
        Date day = new GregorianCalendar(2024, 0, 2).getTime();
        NatTransaction tx = session.beginTransaction();
        session.insert(new Event(1, day));
        tx.commit();
        assertEquals(Arrays.asList("20240102"), session.executeSQLStatment("SELECT DAY FROM EVENT"));
        session.clear();
        // Clearing and evicting force the read below to convert DAY from the database back into
        // the same Date.
        session.removeOrbObjectInCache(Event.class, 1L);
        assertEquals(day, session.getOrbObject(Event.class, 1L).getDay());

        // The native session is EclipseLink's JpaEntityManager, whose server session gives access
        // to the Event descriptor.
        JpaEntityManager em = (JpaEntityManager) session.getNativeSession();
        assertTrue(em.getServerSession().getDescriptor(Event.class).hasMultipleTableConstraintDependecy());
    }
}
