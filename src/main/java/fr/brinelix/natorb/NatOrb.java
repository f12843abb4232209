package fr.brinelix.natorb;

import fr.brinelix.natorb.configuration.NatOrbSessionProvider;
import fr.brinelix.natorb.log.EnumLogTrace;
import fr.brinelix.natorb.utils.IResourceLocator;
import fr.brinelix.natorb.utils.ResourceLocator;
import fr.natsystem.copyright.NsCopyright;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Classe mère de la NatOrbset
 */
@NsCopyright
public class NatOrb {

    /** Logger */
    private static final Log log = LogFactory.getLog(NatOrb.class);
    /** The instance of the session manager */
    public static NatOrbSessionManager natOrbSessionManager;

    /**
     * Stays null until an init overload taking a stream, a document or a path runs, or
     * setResourceLocator is called, so getResourceLocator can return null before that. A locator
     * set beforehand is kept, because init only fills it when it is null.
     */
    private static IResourceLocator resourceLocator = null;

    /**
     * Every member is static. The protected constructor leaves subclassing open while keeping
     * unrelated classes from creating instances.
     */
    protected NatOrb() {
    }

    /**
     * Get the default Session.
     * 
     * @see NatOrb#getSession(String)
     * @throws OrbException
     *             If an error has occured
     * @return The default Session
     */
    @Deprecated
    public static NatOrbSession getSession() throws OrbException {

        // Each call reassigns the public static natOrbSessionManager to the manager singleton.
        // That field is filled only by the session getters and by the provider-based init.
        log.info(EnumLogTrace.LogReadConfigureDefaultSession);

        // Recupere l'instance du gestionnaire de sessions
        natOrbSessionManager = NatOrbSessionManager.getInstanceManager();

        // Prend et renvoie la session par defaut
        return natOrbSessionManager.getDefaultSession();

    }

    /**
     * The stream is closed here once sessions are loaded. If loadSessions throws, the close is
     * skipped and the error is rethrown wrapped.
     */
    public static void natOrbInit(InputStream configStream) throws OrbException {
        log.info("Initialisation of NatOrb..........");
        try {

            // The locator is installed even though this overload reads only from the given stream.
            if (resourceLocator == null) {
                setMyResourceLocator();
            }

            NatOrbSessionManager myManager = NatOrbSessionManager.getInstanceManager();
            myManager.loadSessions(configStream);

            try {
                configStream.close();
            } catch (IOException e) {
                // A failing close is only logged at debug level, so initialization still counts as
                // successful.
                log.debug("error while initializing", e);
            }

        } catch (OrbException ex) {
            // Wrapping keeps the original exception as the cause and prefixes its message.
            throw new OrbException(EnumLogTrace.LogErrorInitORB + ex.getMessage(), ex);
        }

    }

    /**
     * Initialise NatOrb With XML Document.
     * 
     * @param myDocument
     *            the myDocument
     * @throws OrbException
     *             if an error occurs
     */
    public static void natOrbInit(Document myDocument) throws OrbException {
        log.info("Initialisation of NatOrb..........");
        try {
            if (resourceLocator == null) {
                setMyResourceLocator();
            }
            NatOrbSessionManager myManager = NatOrbSessionManager.getInstanceManager();

            // The document is only read, and nothing here releases it.
            myManager.loadSessions(myDocument);
        } catch (OrbException ex) {
            throw new OrbException(EnumLogTrace.LogErrorInitORB + ex.getMessage(), ex);
        }
    }

    /**
     * Initialisation of the class with natorb.
     * 
     * @param configFilePath
     *            the configuration file path
     * @throws OrbException
     *             if an error occurs
     */
    public static void natOrbInit(String configFilePath) throws OrbException {

        log.info("Initialisation of NatOrb..........");

        try {

            // Must run before the path is resolved through the locator below.
            if (resourceLocator == null) {
                setMyResourceLocator();
            }

            InputStream configStream = resourceLocator.getResourceInputStream(configFilePath);
            // A path that resolves to no resource is logged and raised, with no sessions loaded.
            if (configStream == null) {
                log.error("Error during initialisation of the natorb by " + configFilePath);
                throw new OrbException(" : no such resource");
            }

            NatOrbSessionManager myManager = NatOrbSessionManager.getInstanceManager();

            // The stream opened here is closed even when loading fails.
            try {
                myManager.loadSessions(configStream);
            } finally {
                try {
                    configStream.close();
                } catch (IOException ex) {
                    // Unlike in the stream overload, a close failure is raised as an error here. It
                    // is caught by the handler below and wrapped a second time, so the message
                    // carries the prefix and path twice.
                    throw new OrbException(
                            "Error during initialisation of the natorb by " + configFilePath + ex.getMessage() + " ", ex);
                }
            }
        } catch (OrbException ex) {
            throw new OrbException(
                    "Error during initialisation of the natorb by " + configFilePath + ex.getMessage() + " ", ex);
        }
    }

    /**
     * Obtient une session par son nom auprès de la classe NatOrbSessionManager.
     * 
     * @param sessionName
     *            Nom de la session qu'on veut obtenir
     * @throws OrbException
     *             If an error has occured
     * @return The specified Session
     */
    @Deprecated
    public static NatOrbSession getSession(String sessionName) throws OrbException {
        log.info(EnumLogTrace.LogReadConfigureSession + sessionName);

        // Recupere l'instance du gestionnaire de sessions
        natOrbSessionManager = NatOrbSessionManager.getInstanceManager();

        // Prend et renvoie la session demandee
        return natOrbSessionManager.getSession(sessionName);
    }

    /**
     * Does nothing.
     */
    private static void natCreateSchema(String ddlConfig, String sessionName) throws OrbException {
    }

    /**
     * Does nothing.
     */
    private static void natDropSchema(String ddlConfig, String sessionName) throws OrbException {
    }

    /**
     * Get name to the default session.
     * 
     * @return the defaultSessionName
     */
    @Deprecated
    public static String getDefaultSessionName() {
        // Reads straight from the manager singleton and leaves natOrbSessionManager untouched.
        return NatOrbSessionManager.getInstanceManager().getDefaultSessionName();
    }

    /**
     * Get resource locator.
     * 
     * @return the resourceLocator
     */
    public static IResourceLocator getResourceLocator() {
        return resourceLocator;
    }

    /**
     * Set resource locator.
     * 
     * @param resourceLocator
     *            the resourceLocator to set
     */
    public static void setResourceLocator(IResourceLocator resourceLocator) {
        // The field is static, so the new locator applies to every later init call. Set before the
        // first init, it replaces the default locator.
        NatOrb.resourceLocator = resourceLocator;
    }

    /**
     * Sets my resource locator.
     */
    private static void setMyResourceLocator() {

        setResourceLocator(new ResourceLocator());
    }

    /**
     * nat orb init.
     * 
     * @param sessionProviders
     *            the session providers
     */
    public static void natOrbInit(Map<String, NatOrbSessionProvider> sessionProviders) {
        // Unlike the other overloads, this one installs no resource locator, logs nothing and does
        // not wrap failures.
        natOrbSessionManager = NatOrbSessionManager.getInstanceManager();
        natOrbSessionManager.loadSessionProviders(sessionProviders);
    }
}
