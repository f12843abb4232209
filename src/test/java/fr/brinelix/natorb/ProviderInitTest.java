/*
 * Starts NatOrbUtil from Hibernate session providers backed by in-memory H2 databases, with no XML
 * file. A NatOrbUtil instance receives the providers and the default name through setters, and the
 * static init() then brings up the sessions. A second thread checks that it sees the same default
 * session. It also checks that re-inserting person 1 there fails as OrbIntegrityException.
 * NatOrb.natOrbInit with the same providers then reads back the committed rows.
 */
package fr.brinelix.natorb;

import static org.junit.Assert.*;

import fr.brinelix.natorb.configuration.NatOrbSessionProvider;
import fr.brinelix.natorb.configuration.impl.NatOrbHibernateSessionProvider;
import fr.brinelix.natorb.model.City;
import fr.brinelix.natorb.model.Person;
import fr.brinelix.natorb.utils.NatOrbUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/** Start-up from session providers, without any XML configuration. */
public class ProviderInitTest {

    /**
     * Each provider gets its own named in-memory database; DB_CLOSE_DELAY=-1 keeps it alive after
     * its last connection closes, and hbm2ddl "create" builds the schema. The test passes either a
     * class list or a package list and leaves the other null.
     */
    private static NatOrbHibernateSessionProvider provider(String name, List<String> classes, List<String> packages) {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        Properties props = new Properties();
        props.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        props.setProperty("hibernate.hbm2ddl.auto", "create");
        NatOrbHibernateSessionProvider provider = new NatOrbHibernateSessionProvider();
        provider.setName(name);
        provider.setDataSource(ds);
        provider.setHibernateProperties(props);
        provider.setMappedClasses(classes);
        provider.setMappedPackages(packages);
        return provider;
    }

    @Test
    public void providersThroughNatOrbUtilAndNatOrb() throws Exception {
        Map<String, NatOrbSessionProvider> providers = new HashMap<String, NatOrbSessionProvider>();
        providers.put("main", provider("main", null, Collections.singletonList("fr.brinelix.natorb.model")));
        providers.put("cities", provider("cities", Collections.singletonList(City.class.getName()), null));
        // The setters are called on a throwaway instance, yet the static init() uses their values,
        // so the settings outlive the instance.
        NatOrbUtil util = new NatOrbUtil();
        util.setSessionProviders(providers);
        util.setDefaultSessionName("main");
        NatOrbUtil.init();
        assertTrue(NatOrbUtil.inSession("main"));

        NatOrbUtil.beginTransaction();
        // Main maps the whole model package, so it stores City as well as Person; "cities" maps
        // only City.
        NatOrbUtil.getSession().insert(new City(1, "Paris"));
        NatOrbUtil.getSession().insert(new Person(1, "Ann", 30));
        NatOrbUtil.commitTransaction();
        NatOrbUtil.beginTransaction("cities");
        NatOrbUtil.getSession("cities").insert(new City(2, "Lyon"));
        NatOrbUtil.commitTransaction("cities");

        // Holds the thread's results: its current session name, its transaction count and the
        // exception from committing the duplicate person.
        final Object[] seen = new Object[3];
        Thread thread = new Thread() {
            public void run() {
                seen[0] = NatOrbUtil.getCurrentSessionName();
                NatOrbUtil.beginTransaction();
                seen[1] = NatOrbUtil.inTransaction("main");
                NatOrbUtil.getSession().insert(new Person(1, "Copy", 30));
                try {
                    NatOrbUtil.commitTransaction();
                } catch (OrbException ex) {
                    seen[2] = ex;
                }
                NatOrbUtil.closeAllSessions();
            }
        };
        thread.start();
        thread.join();
        assertEquals("main", seen[0]);
        // The 1 is boxed to an Integer, which equals the int that inTransaction returned and was
        // stored as an Integer.
        assertEquals(1, seen[1]);
        assertTrue(seen[2] instanceof OrbIntegrityException);

        // After re-initialising with the same providers, the committed rows are still readable;
        // "cities" counts 1 because Paris was written through main.
        NatOrb.natOrbInit(providers);
        assertEquals("Ann", NatOrb.getSession("main").getOrbObject(Person.class, 1L).getName());
        assertEquals("Lyon", NatOrb.getSession("cities").getOrbObject(City.class, 2L).getName());
        assertEquals(1, NatOrb.getSession("cities").getCount(City.class));
        NatOrbUtil.terminate();
    }
}
