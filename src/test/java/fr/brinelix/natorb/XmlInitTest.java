/*
 * Tests the ways NatOrb loads its XML configuration: from an input stream, a parsed DOM document,
 * a class-path name read through a resource locator, and with no argument. Methods run in name
 * order, so the test named with "a" runs before any configuration is loaded. After each test,
 * tearDown terminates and clears any locator the test set.
 */
package fr.brinelix.natorb;

import static org.junit.Assert.*;

import fr.brinelix.natorb.model.Person;
import fr.brinelix.natorb.utils.IResourceLocator;
import fr.brinelix.natorb.utils.NatOrbUtil;
import fr.brinelix.natorb.utils.ResourceLocator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;

/** Start-up from an XML configuration: stream, DOM document, class-path path, resource locator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XmlInitTest {

    /**
     * Two sessions use the same Hibernate file; the default attribute picks "second", which
     * initFromDocumentNamesTheDefaultSession checks.
     */
    private static final String CONFIG = "<orbConfig><orbSessions default=\"second\">"
            + "<session name=\"main\" type=\"Hibernate\" resource=\"hibernate-test.cfg.xml\"/>"
            + "<session name=\"second\" type=\"Hibernate\" resource=\"hibernate-test.cfg.xml\"/>"
            + "</orbSessions></orbConfig>";

    @After
    public void tearDown() {
        NatOrbUtil.terminate();
        NatOrb.setResourceLocator(null);
    }

    /** Runs first, while nothing is loaded: no nat-orb.xml is found. */
    @Test
    public void absentConfigurationGivesOrbExceptions() {
        // A locator that returns null makes every resource look absent, so init() fails with an
        // OrbException naming nat-orb.xml.
        NatOrb.setResourceLocator(new IResourceLocator() {
            public InputStream getResourceInputStream(String path) {
                return null;
            }
        });
        try {
            NatOrbUtil.init();
            fail();
        } catch (OrbException expected) {
            assertTrue(expected.getMessage().contains("nat-orb.xml : no such resource"));
        }
        // After the failed init, main has no session type.
        assertNull(NatOrbSessionManager.getSessionType("main"));
        // A session built outside the configuration still records errors: invalid SQL sets a
        // negative code that NatOrbUtil.getErrorCode returns.
        NatOrbSession own = HibernateSessionTest.dataSourceSession();
        try {
            own.executeSQLStatment("SELECT NOTHING FROM PERSON", null);
            fail();
        } catch (OrbException expected) {
            assertTrue(NatOrbUtil.getErrorCode() < 0);
        }
        own.close();
    }

    @Test
    public void initFromStreamThenInsertAndRead() {
        NatOrbUtil.init(getClass().getClassLoader().getResourceAsStream("nat-orb.xml"));
        NatOrbUtil.beginTransaction();
        NatOrbUtil.getSession().insert(new Person(1, "Ann", 30));
        NatOrbUtil.commitTransaction();
        NatOrbUtil.closeAllSessions();

        // After closeAllSessions, this opens a new session that reads the committed row.
        Person read = NatOrbUtil.getSession("main").getOrbObject(Person.class, 1L);
        assertEquals("Ann", read.getName());
    }

    @Test
    public void initFromDocumentNamesTheDefaultSession() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(CONFIG.getBytes("UTF-8")));
        NatOrb.natOrbInit(doc);
        assertEquals("second", NatOrb.getDefaultSessionName());
        assertEquals("second", NatOrbUtil.getSession().getSessionName());
    }

    @Test
    public void jdoMappingWithoutTextLoads() {
        // A JDO session declared only by a mapping element, with no resource attribute, still
        // registers with type JDO.
        NatOrb.natOrbInit(new ByteArrayInputStream(("<orbConfig><orbSessions default=\"jdo\"><session name=\"jdo\" type=\"JDO\">"
                + "<mapping resource=\"books.jdo\"/></session></orbSessions></orbConfig>").getBytes()));
        assertEquals("JDO", NatOrbSessionManager.getSessionType("jdo"));
    }

    /** hibernate-test.cfg.xml starts with Hibernate's DOCTYPE: it is read without fetching the DTD. */
    @Test
    public void initFromPathReadsTheResourceThroughTheCallersLocator() {
        final List<String> asked = new ArrayList<String>();
        // The locator records each path it is asked for and delegates to ResourceLocator; both the
        // top file and the Hibernate file it names pass through it.
        NatOrb.setResourceLocator(new IResourceLocator() {
            public InputStream getResourceInputStream(String path) {
                asked.add(path);
                return new ResourceLocator().getResourceInputStream(path);
            }
        });
        NatOrbUtil.init("nat-orb.xml");
        assertTrue(asked.contains("nat-orb.xml"));
        assertTrue(asked.contains("hibernate-test.cfg.xml"));
        assertEquals("main", NatOrbUtil.getCurrentSessionName());
        assertTrue(NatOrbUtil.getSession().isOpen());
    }

    @Test
    public void initWithNothingRegisteredReadsNatOrbXml() {
        // With nothing registered, init() reads nat-orb.xml and opens its default session main.
        NatOrbUtil.init();
        assertTrue(NatOrbUtil.inSession("main"));
        assertEquals("Hibernate", NatOrbUtil.getSession().getTypeOfSession());
    }

    @Test
    public void brokenConfigOrWrongTypeGivesOrbException() {
        try {
            // Truncated XML, a session placed outside orbSessions, and an argument of an
            // unsupported type each raise OrbException; for the last, the message names the class.
            NatOrbUtil.init(new ByteArrayInputStream("<orbConfig><orbSessions>".getBytes()));
            fail();
        } catch (OrbException expected) {
        }
        try {
            NatOrbUtil.init(new ByteArrayInputStream("<orbConfig><session name=\"x\"/></orbConfig>".getBytes()));
            fail();
        } catch (OrbException expected) {
        }
        try {
            NatOrbUtil.init(Integer.valueOf(1));
            fail();
        } catch (OrbException expected) {
            assertTrue(expected.getMessage().contains("java.lang.Integer"));
        }
    }
}
