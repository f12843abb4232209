/*
 * Runs every NatOrbSession operation against the "main" Hibernate session from nat-orb.xml, on an
 * H2 database: rows, queries, aggregates, raw SQL, transactions, cache and lock state, stored
 * procedures and error reporting. NatOrbUtil.init runs once per class. Before each test, fill
 * wipes and reloads the two cities and three people through one session, closes it, then opens a
 * fresh "main" session, so the test starts with nothing cached. After each test every session is
 * closed. The static helpers fill, person and names are also used by JpaSessionTest, so both
 * suites see the same rows. Several tests close and reopen "main" so their assertions read the
 * database rather than the session cache.
 */
package fr.brinelix.natorb;

import static org.junit.Assert.*;

import fr.brinelix.natorb.model.City;
import fr.brinelix.natorb.model.Person;
import fr.brinelix.natorb.utils.NatOrbUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.FlushMode;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every job of NatOrbSession on a Hibernate session, on an in-memory H2 database. */
public class HibernateSessionTest {

    /**
     * Fresh "main" session for the current test; a test that closes "main" must take it again from
     * NatOrbUtil.getSession before using it.
     */
    private NatOrbSession session;

    @BeforeClass
    public static void init() {
        NatOrbUtil.init("nat-orb.xml");
    }

    @Before
    public void fill() {
        // Filling through a session that is then closed keeps the inserted objects out of the
        // cache of the session the test works with, so reads reach the database.
        fill(NatOrbUtil.getSession("main"));
        NatOrbUtil.closeSession("main");
        session = NatOrbUtil.getSession("main");
    }

    /** Three people: Ann 30 (Paris), Bob 40 (Lyon), Cid 50 (Paris). */
    static void fill(NatOrbSession session) {
        // PERSON rows are deleted before CITY rows and cities are inserted before people, since
        // each person points at a city. The salaries 1000, 2000 and 3000 are what the sums in
        // countsAndAggregates add up.
        NatTransaction tx = session.beginTransaction();
        session.executeSqlCall("DELETE FROM PERSON");
        session.executeSqlCall("DELETE FROM CITY");
        City paris = new City(1, "Paris");
        City lyon = new City(2, "Lyon");
        session.insert(paris);
        session.insert(lyon);
        session.insert(person(1, "Ann", 30, 1000, paris));
        session.insert(person(2, "Bob", 40, 2000, lyon));
        session.insert(person(3, "Cid", 50, 3000, paris));
        tx.commit();
    }

    @After
    public void close() {
        // Closes every named session, including "second" opened by
        // eachSessionKeepsItsOwnFlushMode.
        NatOrbUtil.closeAllSessions();
    }

    /**
     * Builds an unsaved Person; city may be null, as for Dan and Eve, who have none.
     */
    static Person person(long id, String name, int age, double salary, City city) {
        Person p = new Person(id, name, age);
        p.setSalary(salary);
        p.setCity(city);
        return p;
    }

    /**
     * Keeps the collection's iteration order so tests can assert ordering; any element that is not
     * a Person throws ClassCastException.
     */
    static List<String> names(Collection<?> people) {
        List<String> names = new ArrayList<String>();
        for (Object p : people) {
            names.add(((Person) p).getName());
        }
        return names;
    }

    @Test
    public void rows() {
        NatTransaction tx = session.beginTransaction();
        Person ann = session.getOrbObject(Person.class, 1L);
        ann.setAge(31);
        session.update(ann);
        session.saveOrUpdate(person(4, "Dan", 20, 500, null));
        session.delete(session.getOrbObject(Person.class, 2L));
        tx.commit();
        NatOrbUtil.closeSession("main");

        session = NatOrbUtil.getSession("main");
        // Read after reopening "main", so these values come from committed rows: Ann now 31, Dan
        // inserted by saveOrUpdate, Bob deleted.
        assertEquals(31, session.getOrbObject(Person.class, 1L).getAge());
        assertEquals("Dan", session.getOrbObject(Person.class, 4L).getName());
        assertNull(session.getOrbObject(Person.class, 2L));

        Person cid = session.getOrbObject(Person.class, 3L);
        // SQL run through executeSqlCall bypasses the session, so the cached cid still holds 50
        // until refresh reloads it as 55; the two *Refreshed getters also reload, giving 56 and
        // then 57.
        session.executeSqlCall("UPDATE PERSON SET AGE = 55 WHERE ID = 3");
        assertEquals(50, cid.getAge());
        session.refresh(cid);
        assertEquals(55, cid.getAge());
        session.executeSqlCall("UPDATE PERSON SET AGE = 56 WHERE ID = 3");
        assertEquals(56, session.getOrbObjectRefreshed(Person.class, 3L).getAge());
        session.executeSqlCall("UPDATE PERSON SET AGE = 57 WHERE ID = 3");
        assertEquals(57, session.getGenericOrbObjectRefreshed(Person.class, 3L).getAge());
    }

    @Test
    public void natOrbObjectRunsItsHooksAroundEachCall() {
        // EVENTS is static and shared by every test, so it is emptied before recording; each of
        // insert, update, get and delete must log a before and an after event, in call order.
        Person.EVENTS.clear();
        NatTransaction tx = session.beginTransaction();
        Person dan = person(4, "Dan", 20, 0, null);
        dan.insert(session);
        dan.setAge(21);
        dan.update(session);
        Person read = (Person) dan.getOrbObject(session, 4L);
        assertEquals(21, read.getAge());
        dan.delete(session);
        tx.commit();
        assertEquals(Arrays.asList("beforeInsert", "afterInsert", "beforeUpdate", "afterUpdate", "beforeGet", "afterGet",
                "beforeDelete", "afterDelete"), Person.EVENTS);
        assertNull(session.getOrbObject(Person.class, 4L));
    }

    @Test
    public void queriesByClass() {
        // Filters and orderings use the class name as alias: age > 35 keeps Bob 40 and Cid 50, and
        // name desc puts Cid first.
        assertEquals(Arrays.asList("Cid", "Bob"),
                names(session.executeOrbQuery(Person.class, "Person.age > 35", "Person.name desc")));
        assertEquals(3, session.executeOrbQuery(Person.class).size());
        assertEquals(Arrays.asList("Ann", "Cid"), names(session.executeOrbQuery(Person.class, "Person.city.name = 'Paris'")));
        // The fourth argument joins Person.city; ordered by name, the second person is Bob, whose
        // city is Lyon.
        Collection<Person> joined = session.executeOrbQuery(Person.class, "", "Person.name", "Person.city");
        assertEquals("Lyon", new ArrayList<Person>(joined).get(1).getCity().getName());

        // "and" binds tighter than "or", so this reads as (Bob's long conjunction) or name = Ann.
        // Bob matches every term (40 >= 40, 2000 > 1500, id 2, rank and birth never set, flag
        // true, 1.5 > 0), so the result ordered by name is Ann, Bob.
        NatOrbQuery<Person> named = session.createOrbQuery(Person.class,
                "Person.name = :name and Person.age >= :age and Person.salary > :salary and Person.id = :id"
                        + " and Person.rank is null and :flag = true and :rate > 0 and Person.birth is null or Person.name = :other",
                "Person.name");
        // Each setter returns the query, which lets the bindings chain.
        named.setStringParameter("name", "Bob").setIntegerParameter("age", 40).setDoubleParameter("salary", 1500)
                .setLongParameter("id", 2L).setBooleanParameter("flag", true).setFloatParameter("rate", 1.5f)
                .setObject("other", "Ann");
        assertEquals(Arrays.asList("Ann", "Bob"), names(named.execute()));

        NatOrbQuery<Person> positional = session.createOrbQuery(Person.class, "Person.name = ? or Person.age = ?");
        // Positional parameters count from 0 here: Ann matches by name and Cid by age 50, giving
        // two rows.
        positional.setStringParameter(0, "Ann").setIntegerParameter(1, 50);
        assertEquals(2, positional.execute().size());

        NatOrbQuery<Person> dated = session.createOrbQuery(Person.class, "Person.birth is null and :day < current_date()");
        // Epoch day zero is before the current date and no birth is set, so all three people
        // match.
        dated.setDateParameter("day", new Date(0));
        assertEquals(3, dated.execute().size());

        NatOrbQuery<Person> ordered = session.createOrbQuery(Person.class, "", "Person.age");
        // Ordered by age the rows are Ann, Bob, Cid; setFirst(1) skips Ann, and setRange(0, 2)
        // takes a first index and a row count, giving Ann, Bob.
        ordered.setFirst(1);
        assertEquals(Arrays.asList("Bob", "Cid"), names(ordered.execute()));
        ordered.setRange(0, 2);
        assertEquals(Arrays.asList("Ann", "Bob"), names(ordered.execute()));

        NatOrbQuery<Person> single = session.createOrbQuery(Person.class, "Person.id = :id");
        single.setLongParameter("id", 3L);
        assertEquals("Cid", single.uniqueResult().getName());
        // Max of name over people younger than 45 (Ann, Bob) is "Bob".
        assertEquals("Bob", session.createAggregateQuery("max", Person.class, "name", "Person.age < 45", "").uniqueStringResult());

        // Person.byName is a query declared in the mapping, with a :name parameter.
        NatOrbQuery<Person> byName = session.getNamedQuery("Person.byName");
        byName.setStringParameter("name", "Ann");
        assertEquals(30, byName.uniqueResult().getAge());
    }

    @Test
    public void countsAndAggregates() {
        // Sums follow the fill salaries: all three give 6000, age > 35 gives 2000 + 3000 = 5000,
        // no match gives 0 rather than null, and Paris (city 1) gives Ann 1000 + Cid 3000 = 4000.
        assertEquals(3, session.getCount(Person.class));
        assertEquals(2, session.getCount(Person.class, "Person.age > 35"));
        assertEquals(1, session.createCountQuery(Person.class, "Person.name = 'Ann'").uniqueIntResult());
        assertEquals(6000, session.getSum(Person.class, "salary"), 0.001);
        assertEquals(5000, session.getSum(Person.class, "salary", "Person.age > 35"), 0.001);
        assertEquals(0, session.getSum(Person.class, "salary", "Person.age > 200"), 0.001);
        assertEquals(4000, session.createSumQuery(Person.class, "salary", "Person.city.id = 1", "").uniqueDoubleResult(), 0.001);
        assertEquals(50, session.createAggregateQuery("max", Person.class, "age", "", "").uniqueIntResult());
        // A count grouped by Person.city yields one row per city: Paris and Lyon.
        assertEquals(2, session.createAggregateQuery("count", Person.class, "id", "", "Person.city").execute().size());
        try {
            // An unknown property raises OrbException whose message names the property.
            session.getSum(Person.class, "nothing");
            fail();
        } catch (OrbException expected) {
            assertTrue(expected.getMessage().contains("nothing"));
        }
    }

    @Test
    public void statements() {
        // With this backend each row comes back as an Object[] even for a single column; the
        // parameter binds positionally, so age > 35 keeps Bob and Cid.
        List<?> names = session.executeORMStatment("select p.name from Person p where p.age > ? order by p.name",
                new Object[] { 35 });
        assertEquals("Bob", ((Object[]) names.get(0))[0]);
        assertEquals(2, names.size());
        assertEquals(3, session.executeORMStatment("from Person").size());

        List<?> rows = session.executeSQLStatment("SELECT NAME, AGE FROM PERSON WHERE AGE > ? ORDER BY NAME",
                new Object[] { 45 });
        assertEquals(1, rows.size());
        assertEquals("Cid", ((Object[]) rows.get(0))[0]);
        // AGE is read through Number because the JDBC type of the column value may vary.
        assertEquals(50, ((Number) ((Object[]) rows.get(0))[1]).intValue());
        assertEquals("Ann", ((Object[]) session.executeSQLStatment("SELECT NAME FROM PERSON ORDER BY NAME").get(0))[0]);
        // An aggregate over no rows still returns one row, holding null.
        List<?> none = session.executeSQLStatment("select max(NAME) from PERSON where AGE > 200", null);
        assertArrayEquals(new Object[] { null }, (Object[]) none.get(0));

        NatTransaction tx = session.beginTransaction();
        // executeSqlCall returns the affected row count: Ann 30 and Bob 40.
        assertEquals(2, session.executeSqlCall("UPDATE PERSON SET RANK = 1 WHERE AGE < 45"));
        tx.commit();
        assertEquals(2, session.executeNqlStatment(Person.class, "from Person where rank = 1").size());
    }

    @Test
    public void transactions() {
        NatTransaction tx = session.beginTransaction();
        assertTrue(tx.isActive());
        assertFalse(tx.getRollbackOnly());
        session.insert(person(4, "Dan", 20, 0, null));
        // Flush sends the insert inside the transaction; the rollback must still discard it, which
        // the reopened session confirms.
        session.flush();
        tx.rollBack();
        assertFalse(tx.isActive());
        NatOrbUtil.closeSession("main");
        session = NatOrbUtil.getSession("main");
        assertNull(session.getOrbObject(Person.class, 4L));

        tx = session.beginTransaction();
        session.insert(person(5, "Eve", 20, 0, null));
        tx.commit();
        assertFalse(tx.isActive());
        assertEquals(4, session.getCount(Person.class));
    }

    @Test
    public void sessionState() {
        Session hibernate = (Session) session.getNativeSession();
        NatTransaction tx = session.beginTransaction();
        // In MANUAL mode the count query does not flush the pending insert, so the count stays 3
        // until the explicit flush.
        session.setFlushMode("MANUAL");
        assertEquals(FlushMode.MANUAL, hibernate.getFlushMode());
        session.insert(person(4, "Dan", 20, 0, null));
        assertEquals(3, session.getCount(Person.class));
        session.flush();
        assertEquals(4, session.getCount(Person.class));
        session.setFlushMode("AUTO");
        assertEquals(FlushMode.AUTO, hibernate.getFlushMode());

        Person ann = session.getOrbObject(Person.class, 1L);
        // Lock raises Ann's Hibernate lock mode above READ; unlock is called before commit.
        session.lock(ann);
        assertTrue(hibernate.getCurrentLockMode(ann).greaterThan(LockMode.READ));
        session.unlock(ann);
        tx.commit();

        assertEquals(1L, session.getOrbObjectId(ann));
        // Only Ann has been loaded into this session; Bob was never read and 99 does not exist.
        assertTrue(session.isOrbObjectInCache(Person.class, 1L));
        assertFalse(session.isOrbObjectInCache(Person.class, 2L));
        assertFalse(session.isOrbObjectInCache(Person.class, 99L));
        session.detachOrbObject(ann);
        assertFalse(session.isOrbObjectInCache(Person.class, 1L));
        // With Hibernate, reattach returns the same instance rather than a copy.
        assertSame(ann, session.reattachOrbObject(ann));
        assertTrue(session.isOrbObjectInCache(Person.class, 1L));
        session.removeOrbObjectInCache(Person.class, 1L);
        assertFalse(session.isOrbObjectInCache(Person.class, 1L));

        List<Person> all = new ArrayList<Person>(session.executeOrbQuery(Person.class));
        // Detaching the collection evicts every element; reattaching puts them back into the
        // native session.
        session.detachOrbCollection(all);
        assertFalse(hibernate.contains(all.get(2)));
        session.reattachOrbCollection(all);
        assertTrue(hibernate.contains(all.get(2)));

        session.close();
        assertFalse(session.isOpen());
    }

    @Test
    public void eachSessionKeepsItsOwnFlushMode() {
        // Each named session wraps its own native session, so the flush mode is set on each one
        // separately.
        NatOrbSession second = NatOrbUtil.getSession("second");
        session.setFlushMode("COMMIT");
        second.setFlushMode("COMMIT");
        assertEquals(FlushMode.COMMIT, ((Session) session.getNativeSession()).getFlushMode());
        assertEquals(FlushMode.COMMIT, ((Session) second.getNativeSession()).getFlushMode());
    }

    /**
     * Public static so H2 can call it through the TWICE alias.
     */
    public static int twice(int value) {
        return 2 * value;
    }

    public static int subtract(int a, int b) {
        return a - b;
    }

    /**
     * H2 passes its own connection as the first argument to an alias whose Java method takes a
     * Connection first; the returned rows become the procedure's result set.
     */
    public static ResultSet olderThan(Connection conn, int age) throws SQLException {
        return conn.createStatement().executeQuery("SELECT NAME, AGE FROM PERSON WHERE AGE > " + age + " ORDER BY NAME");
    }

    @Test
    public void storedProceduresAndFunctions() throws SQLException {
        // IF NOT EXISTS lets the aliases survive repeated runs against the same in-memory
        // database.
        session.executeSqlCall("CREATE ALIAS IF NOT EXISTS TWICE FOR \"" + getClass().getName() + ".twice\"");
        session.executeSqlCall("CREATE ALIAS IF NOT EXISTS OLDER_THAN FOR \"" + getClass().getName() + ".olderThan\"");
        session.executeSqlCall("CREATE ALIAS IF NOT EXISTS SUBTRACT FOR \"" + getClass().getName() + ".subtract\"");

        // The "? = call" form is a function call, so isProc is false; out parameter 1 is INTEGER
        // and input 2 is 21, so execute()[0] holds 42.
        NatSPQuery byPosition = session.createNatSPQuery("? = call TWICE(?)");
        assertFalse(byPosition.isProc());
        byPosition.registerOutParameter(1, Types.INTEGER);
        byPosition.setInt(2, 21);
        assertEquals(42, byPosition.execute()[0]);

        // Named parameters bind by name whatever the call order: valueBig 10 minus value 1 gives
        // 9. setOut declares the out parameter from an Integer value.
        NatSPQuery byName = session.createNatSPQuery("? = call SUBTRACT(:valueBig, :value)");
        byName.setOut(1, Integer.valueOf(0));
        byName.setInt("value", 1);
        byName.setInt("valueBig", 10);
        assertEquals(9, byName.execute()[0]);

        // A call with no "? =" is a procedure; its rows, Bob 40 and Cid 50 sorted by name, are
        // read one list at a time by getNextFetch until it returns null.
        NatSPQuery rows = session.createNatSPQuery("call OLDER_THAN(35)");
        assertTrue(rows.isProc());
        rows.execute();
        assertEquals(2, rows.getRSMD().getColumnCount());
        assertEquals(Arrays.asList("Bob", 40), rows.getNextFetch());
        assertEquals("Cid", rows.getNextFetch().get(0));
        assertNull(rows.getNextFetch());
        rows.close();
    }

    @Test
    public void errorsAreTypedAndStoredForTheSession() {
        NatTransaction tx = session.beginTransaction();
        // Id 1 already exists, so the failure shows up at commit as an OrbIntegrityException.
        session.insert(person(1, "Copy", 1, 0, null));
        try {
            tx.commit();
            fail();
        } catch (OrbException expected) {
            assertTrue(expected instanceof OrbIntegrityException);
            assertTrue(expected.getMessage().contains(" *** Nat ORB *** Error in commit transaction"));
        }
        // The error code and message are kept under the session name and can be read after the
        // exception has been caught.
        assertEquals(-23505, OrbExceptionManager.getErrorCode("main"));
        assertTrue(OrbExceptionManager.getErrorMessage("main").contains("PRIMARY KEY"));
        NatOrbUtil.closeSession("main");

        session = NatOrbUtil.getSession("main");
        try {
            session.executeSQLStatment("SELECT NOTHING FROM PERSON");
            fail();
        } catch (OrbSqlException expected) {
        }
        assertEquals(-42122, OrbExceptionManager.getErrorCode("main"));
        // An exception created with no cause changes the code stored for "main"; clearErrors then
        // resets it to 0 with the message "No error found".
        assertTrue(OrbExceptionManager.createOrbException("no cause", null).getMessage().contains("no cause"));
        assertEquals(-32000, OrbExceptionManager.getErrorCode("main"));
        OrbExceptionManager.clearErrors("main");
        assertEquals(0, OrbExceptionManager.getErrorCode("main"));
        assertEquals("No error found", OrbExceptionManager.getErrorMessage("main"));
    }

    @Test
    public void closedFactoryIsBuiltAgain() {
        ((Session) session.getNativeSession()).getSessionFactory().close();
        // After the native factory is closed, NatOrb.getSession builds a working session again
        // that still sees the three people.
        assertEquals(3, NatOrb.getSession("main").getCount(Person.class));
    }

    @Test
    public void sessionOverADataSource() {
        NatOrbSession own = dataSourceSession();
        NatTransaction tx = own.beginTransaction();
        own.insert(new City(7, "Nice"));
        tx.commit();
        assertEquals("Nice", own.getOrbObject(City.class, 7L).getName());
        assertEquals(1, own.getCount(City.class));
        own.close();
    }

    /**
     * Builds a session "ds" of type "Hibernate" straight from a DataSource, properties and
     * annotated classes. hbm2ddl "create" makes a fresh schema, and DB_CLOSE_DELAY=-1 keeps the
     * in-memory H2 database alive after its last connection closes.
     */
    static NatOrbSession dataSourceSession() {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:ds;DB_CLOSE_DELAY=-1");
        Properties props = new Properties();
        props.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        props.setProperty("hibernate.hbm2ddl.auto", "create");
        List<Class<?>> classes = new ArrayList<Class<?>>();
        classes.add(City.class);
        classes.add(Person.class);
        return new NatOrbSession(new NatHibernateSession(ds, props, classes), "ds", "Hibernate");
    }
}
