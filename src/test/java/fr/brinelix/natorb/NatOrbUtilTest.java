/*
 * Tests NatOrbUtil's per-thread sessions, named "main" and "second", loaded from nat-orb.xml. The
 * configuration is loaded once for the class. Before each test the PERSON table is emptied and
 * every session is closed. After each test, close() puts back what a test may have changed and
 * drops what it left open. count() reads through its own session, so it never touches the thread's
 * sessions under test. The tests cover which session is current, isolation between threads, commit
 * and rollback per session and across all sessions, recorded errors, replacing a dead session, and
 * attaching and registering beans.
 */
package fr.brinelix.natorb;

import static org.junit.Assert.*;

import fr.brinelix.natorb.model.Person;
import fr.brinelix.natorb.utils.NatOrbUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.List;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** One session set per thread: sessions, transactions, beans and errors through NatOrbUtil. */
public class NatOrbUtilTest {

    @BeforeClass
    public static void init() {
        // Loaded once; a test that calls terminate loads the configuration again itself before
        // opening another session.
        NatOrbUtil.init("nat-orb.xml");
    }

    @Before
    public void empty() {
        // The delete runs in a committed transaction on main, then all sessions are closed, so
        // every test starts with an empty table and no session open on this thread.
        NatOrbUtil.beginTransaction("main");
        NatOrbUtil.getSession("main").executeSqlCall("DELETE FROM PERSON");
        NatOrbUtil.commitTransaction("main");
        NatOrbUtil.closeAllSessions();
    }

    @After
    public void close() {
        // Flush mode is set by a static call and applies to transactions begun later, so a test
        // that left MANUAL would change the next test's transactions.
        NatOrbUtil.setFlushMode("COMMIT");
        // Unbinds the mock request that one test binds, so later tests run with no web request.
        RequestContextHolder.resetRequestAttributes();
        // Rolling back before closing discards work left pending by a test that failed
        // mid-transaction.
        NatOrbUtil.rollbackAllTransactions();
        NatOrbUtil.closeAllSessions();
    }

    /**
     * Tests use the Hibernate session to check flush mode and whether an object is in its
     * persistence context; the cast fails if the session is not Hibernate-backed.
     */
    private static Session hibernate(NatOrbSession session) {
        return (Session) session.getNativeSession();
    }

    /**
     * Takes the session from NatOrb, not the thread's NatOrbUtil sessions, and closes it, so
     * counting leaves the state under test unchanged.
     */
    private static int count() {
        NatOrbSession fresh = NatOrb.getSession("main");
        int count = fresh.getCount(Person.class);
        fresh.close();
        return count;
    }

    @Test
    public void sessionsPerThread() throws Exception {
        // With no name, the default session "main" is opened and becomes current.
        NatOrbSession main = NatOrbUtil.getSession();
        assertEquals("main", NatOrbUtil.getCurrentSessionName());
        assertSame(main, NatOrbUtil.getSession("main"));
        assertTrue(NatOrbUtil.inSession());

        // Asking for another name opens it and makes it current, so calls without a name now act
        // on "second".
        NatOrbSession second = NatOrbUtil.getSession("second");
        assertEquals("second", NatOrbUtil.getCurrentSessionName());
        assertSame(second, NatOrbUtil.getSession());
        // clearSession and closeSession act on the current session; once it is closed, the current
        // name falls back to main.
        NatOrbUtil.clearSession();
        NatOrbUtil.closeSession();
        assertFalse(NatOrbUtil.inSession("second"));
        assertFalse(second.isOpen());
        assertEquals("main", NatOrbUtil.getCurrentSessionName());

        // A one-element array carries the thread's session out, because an inner class can only
        // capture final locals.
        final NatOrbSession[] other = new NatOrbSession[1];
        Thread thread = new Thread() {
            public void run() {
                other[0] = NatOrbUtil.getSession();
                NatOrbUtil.closeAllSessions();
            }
        };
        thread.start();
        // join waits for the thread to end and makes its write to the array visible here.
        thread.join();
        assertNotNull(other[0]);
        // Sessions are kept per thread: the same default name gave the other thread a different
        // instance.
        assertNotSame(main, other[0]);

        NatOrbUtil.closeAllSessions();
        assertFalse(NatOrbUtil.inSession("main"));
        assertFalse(main.isOpen());
    }

    @Test
    public void terminateCommitsAndCloses() {
        NatOrbUtil.beginTransaction();
        NatOrbUtil.getSession().insert(new Person(1, "Ann", 30));
        NatOrbSession main = NatOrbUtil.getSession();
        // terminate commits the pending insert and closes every session; the count of 1 after
        // re-init proves the row was committed.
        NatOrbUtil.terminate();
        assertFalse(main.isOpen());
        assertFalse(NatOrbUtil.inSession("main"));
        NatOrbUtil.init("nat-orb.xml");
        assertEquals(1, count());
    }

    @Test
    public void transactionsPerSession() {
        NatOrbUtil.beginTransaction("main");
        // inTransaction returns an int, 1 for the transaction begun on main; the form without a
        // name reads the current session, which is main here.
        assertEquals(1, NatOrbUtil.inTransaction("main"));
        assertEquals(1, NatOrbUtil.inTransaction());
        assertEquals(FlushMode.COMMIT, hibernate(NatOrbUtil.getSession("main")).getFlushMode());
        NatOrbUtil.getSession("main").insert(new Person(1, "Ann", 30));
        // Without a name, this commits the current session, main.
        NatOrbUtil.commitTransaction();
        assertEquals(0, NatOrbUtil.inTransaction("main"));
        assertEquals(1, count());

        // MANUAL applies to the transaction begun next on second, as the following assertion
        // shows; COMMIT is restored right after.
        NatOrbUtil.setFlushMode("MANUAL");
        NatOrbUtil.beginTransaction("second");
        assertEquals(FlushMode.MANUAL, hibernate(NatOrbUtil.getSession("second")).getFlushMode());
        NatOrbUtil.getSession("second").insert(new Person(2, "Bob", 40));
        NatOrbUtil.rollbackTransaction("second");
        assertEquals(0, NatOrbUtil.inTransaction("second"));
        NatOrbUtil.setFlushMode("COMMIT");

        // Main's insert is never flushed and second's is flushed but uncommitted;
        // rollbackAllTransactions discards both, so only the first person remains and the count
        // stays 1.
        NatOrbUtil.beginTransaction("main");
        NatOrbUtil.getSession("main").insert(new Person(3, "Cid", 50));
        NatOrbUtil.beginTransaction("second");
        NatOrbUtil.getSession("second").insert(new Person(4, "Dan", 60));
        NatOrbUtil.getSession("second").flush();
        NatOrbUtil.rollbackAllTransactions();
        assertEquals(1, count());
        NatOrbUtil.closeAllSessions();

        // This time commitAllTransactions commits both sessions and ends their transactions;
        // adding these two to the first person gives 3.
        NatOrbUtil.beginTransaction("main");
        NatOrbUtil.getSession("main").insert(new Person(5, "Eve", 50));
        NatOrbUtil.beginTransaction("second");
        NatOrbUtil.getSession("second").insert(new Person(6, "Fay", 60));
        NatOrbUtil.getSession("second").flush();
        NatOrbUtil.commitAllTransactions();
        assertEquals(0, NatOrbUtil.inTransaction("main") + NatOrbUtil.inTransaction("second"));
        assertEquals(3, count());
    }

    @Test
    public void failingCommitIsRolledBackAndRethrown() {
        NatOrbUtil.beginTransaction();
        NatOrbUtil.getSession().insert(new Person(1, "Ann", 30));
        NatOrbUtil.commitTransaction();
        NatOrbUtil.closeSession();

        // A new session inserts id 1 again, so the commit fails on the duplicate key.
        NatOrbUtil.beginTransaction();
        NatOrbUtil.getSession().insert(new Person(1, "Copy", 30));
        try {
            NatOrbUtil.commitTransaction();
            fail();
        } catch (OrbIntegrityException expected) {
        }
        assertEquals(0, NatOrbUtil.inTransaction());
        // The error is stored per session: the accessors without a name read the current session,
        // main, and agree with the named ones.
        assertEquals(-23505, NatOrbUtil.getErrorCode());
        assertEquals(-23505, NatOrbUtil.getErrorCode("main"));
        assertTrue(NatOrbUtil.getErrorMessage().contains("Error in commit transaction"));
        assertEquals(NatOrbUtil.getErrorMessage(), NatOrbUtil.getErrorMessage("main"));
        // Clearing resets the code to 0; a session with no error reports the message "No error
        // found".
        NatOrbUtil.clearErrors();
        assertEquals(0, NatOrbUtil.getErrorCode());
        NatOrbUtil.getSession("second");
        NatOrbUtil.clearErrors("second");
        assertEquals("No error found", NatOrbUtil.getErrorMessage("second"));
    }

    @Test
    public void deadConnectionAfterInactivityGivesANewSession() throws Exception {
        NatOrbSession old = NatOrbUtil.getSession("second");
        // Closes the JDBC connection underneath the Hibernate session, so the connection is dead
        // while the NatOrbSession itself was never closed.
        hibernate(old).doWork(Connection::close);
        // Sets the static lastGetSessionTime to 0 by reflection, so the next getSession sees a
        // long gap since the previous call.
        Field last = NatOrbUtil.class.getDeclaredField("lastGetSessionTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        // The next call hands out a new session and closes the old one.
        assertNotSame(old, NatOrbUtil.getSession("second"));
        assertFalse(old.isOpen());
        NatHibernateSession.clearFactorys();
    }

    @Test
    public void attachAndDetachBeans() {
        NatOrbSession first = NatOrbUtil.getSession();
        first.insert(new Person(1, "Ann", 30));
        NatOrbUtil.commitTransaction();
        // Ann is read back before closeSession, so the object outlives its session and is detached
        // afterwards.
        Person ann = first.getOrbObject(Person.class, 1L);
        NatOrbUtil.closeSession();

        // attachToSession puts the object into the current session's persistence context and
        // detachFromSession takes it out; the forms that take "main" do the same on that session.
        NatOrbUtil.attachToSession(ann);
        assertTrue(hibernate(NatOrbUtil.getSession()).contains(ann));
        NatOrbUtil.detachFromSession(ann);
        assertFalse(hibernate(NatOrbUtil.getSession()).contains(ann));
        NatOrbUtil.attachToSession("main", ann);
        NatOrbUtil.detachFromSession("main", ann);
        assertFalse(hibernate(NatOrbUtil.getSession()).contains(ann));
    }

    @Test
    public void registeredBeansAreReattachedWithoutWebRequest() {
        // No request is bound in RequestContextHolder here, so registration works without an HTTP
        // session.
        registeredBeansAreReattached();
    }

    @Test
    public void registeredBeansAreKeptInTheHttpSession() {
        // Binding a mock request gives registration an HTTP session; registered beans are then
        // kept in a list stored under that attribute.
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        Person ann = registeredBeansAreReattached();
        // The helper returns Ann detached and deregistered, so she is attached and registered
        // again before the list is checked.
        NatOrbUtil.attachToSession(ann);
        NatOrbSession.registerBean(ann);
        List<?> kept = (List<?>) request.getSession().getAttribute("_NS_REGISTRED_BEANS_");
        assertTrue(kept.contains(ann));
        NatOrbSession.deregisterBean(ann);
        assertTrue(kept.isEmpty());
    }

    /**
     * registerBean makes each later NatOrbUtil.getSession call put the detached object back into
     * the session; after deregisterBean it stays out. The insert is flushed inside a transaction
     * so that getOrbObject finds the row.
     */
    private Person registeredBeansAreReattached() {
        NatOrbUtil.beginTransaction();
        NatOrbSession session = NatOrbUtil.getSession();
        session.insert(new Person(1, "Ann", 30));
        session.flush();
        Person ann = session.getOrbObject(Person.class, 1L);
        NatOrbSession.registerBean(ann);
        session.detachOrbObject(ann);
        assertFalse(hibernate(session).contains(ann));
        NatOrbUtil.getSession();
        assertTrue(hibernate(session).contains(ann));

        NatOrbSession.deregisterBean(ann);
        session.detachOrbObject(ann);
        NatOrbUtil.getSession();
        assertFalse(hibernate(session).contains(ann));
        return ann;
    }
}
