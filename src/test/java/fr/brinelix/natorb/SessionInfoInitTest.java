/*
 * Builds sessions from NatOrbSessionInfo beans rather than a file. Either addNatOrbSessionInfo
 * queues beans one by one, or setSessionsMap supplies them keyed by name, and init() then starts
 * them. Two JPA-style sessions, of types EJB3 and JPA, share the unit "pu", so a row written
 * through one is read through the other.
 */
package fr.brinelix.natorb;

import static org.junit.Assert.*;

import fr.brinelix.natorb.model.City;
import fr.brinelix.natorb.utils.NatOrbSessionInfo;
import fr.brinelix.natorb.utils.NatOrbUtil;

import java.util.Collections;

import org.junit.Test;

/** Start-up from NatOrbSessionInfo beans: the XML configuration is generated from them. */
public class SessionInfoInitTest {

    private static NatOrbSessionInfo info(String name, String type, String resource) {
        NatOrbSessionInfo info = new NatOrbSessionInfo();
        info.setSessionName(name);
        info.setSessionType(type);
        info.setSessionResource(resource);
        return info;
    }

    @Test
    public void initFromBeans() {
        NatOrbSessionInfo jpa = info("jpa", "EJB3", "pu");
        jpa.setSessionEntityManagerLifeCycle("request");
        NatOrbUtil.addNatOrbSessionInfo(jpa);
        NatOrbSessionInfo typed = info("jpaTyped", "JPA", "pu");
        typed.setSessionEntityManagerLifeCycle("request");
        NatOrbUtil.addNatOrbSessionInfo(typed);
        NatOrbUtil.addNatOrbSessionInfo(info("main", "Hibernate", "hibernate-test.cfg.xml"));
        NatOrbUtil.init();
        // Main becomes current even though it was the last bean added.
        assertEquals("main", NatOrbUtil.getCurrentSessionName());

        NatOrbUtil.beginTransaction();
        NatOrbUtil.getSession().insert(new City(1, "Paris"));
        NatOrbUtil.commitTransaction();
        NatOrbUtil.beginTransaction("jpa");
        NatOrbUtil.getSession("jpa").insert(new City(2, "Lyon"));
        NatOrbUtil.commitTransaction("jpa");
        NatOrbUtil.closeAllSessions();

        assertEquals("Paris", NatOrbUtil.getSession("main").getOrbObject(City.class, 1L).getName());
        assertEquals("Lyon", NatOrbUtil.getSession("jpa").getOrbObject(City.class, 2L).getName());
        // The type is reported exactly as written in the bean.
        assertEquals("EJB3", NatOrbUtil.getSession("jpa").getTypeOfSession());
        assertEquals("Lyon", NatOrbUtil.getSession("jpaTyped").getOrbObject(City.class, 2L).getName());
        NatOrbUtil.terminate();
    }

    @Test
    public void sessionsMapWithoutDefaultName() {
        // With no default name, the single configured session becomes current after init.
        NatOrbUtil.setDefaultSession(null);
        new NatOrbUtil().setSessionsMap(Collections.singletonMap("only", info("only", "Hibernate", "hibernate-test.cfg.xml")));
        NatOrbUtil.init();
        assertEquals("only", NatOrbUtil.getCurrentSessionName());
        NatOrbUtil.terminate();
    }
}
