/*
 * Hands out NatOrbSession objects by name from one lazily created manager, using one of two
 * sources: a list of ParamSessionsConfig loaded from an XML stream, file path or DOM document, or
 * a map of NatOrbSessionProvider keyed by session name. When a parameter list has been loaded, or
 * no provider map was given, lookups use the list and build a new NatOrbSession on each request.
 * Only otherwise do they go to the provider map, where a null name means the configured default
 * session.
 */
package fr.brinelix.natorb;

import fr.brinelix.natorb.configuration.NatOrbSessionProvider;
import fr.brinelix.natorb.log.EnumLogTrace;
import fr.brinelix.natorb.utils.NatOrbUtil;
import fr.brinelix.natorb.utils.UtilConfig;
import fr.natsystem.copyright.NsCopyright;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

@NsCopyright
public class NatOrbSessionManager {
    /**
     * Instance field, so each manager has its own logger reference.
     */
    Log log = LogFactory.getLog(NatOrbSessionManager.class);

    private static NatOrbSessionManager managerInstance;

    private List<ParamSessionsConfig> natOrbSessionParam;

    private Map<String, NatOrbSessionProvider> sessionProviders;

    protected NatOrbSessionManager() {
    }

    /**
     * Created on the first call and reused after that; the protected constructor sends ordinary
     * callers through here.
     */
    public static NatOrbSessionManager getInstanceManager() {
        if (managerInstance == null) {
            managerInstance = new NatOrbSessionManager();
        }
        return managerInstance;
    }

    public static String getSessionType(String sessionName) {
        NatOrbSessionManager instanceManager = getInstanceManager();
        // Uses the same branch rule as getSession, so the reported type comes from the same source
        // that getSession would use.
        if (instanceManager.natOrbSessionParam != null || instanceManager.sessionProviders == null) {
            ParamSessionsConfig myParam = instanceManager.containsSession(sessionName);
            if (myParam == null) {
                return null;
            }
            return myParam.getTypeOfSession();
        }
        if (sessionName == null) {
            sessionName = NatOrbUtil.getConfiguredDefaultSessionName();
        }
        NatOrbSessionProvider provider = instanceManager.sessionProviders.get(sessionName);
        if (provider == null) {
            return null;
        }
        return provider.getSessionType();
    }

    public void loadSessions(InputStream configStream) throws OrbException {
        // Each loadSessions overload replaces the whole list. From then on the provider map is
        // ignored, even if it was loaded earlier.
        setMyNatOrbSessionParam(UtilConfig.returnParam(configStream));
    }

    public void loadSessions(String configFilePath) throws OrbException {
        setMyNatOrbSessionParam(UtilConfig.returnParam(configFilePath));
    }

    public void loadSessions(Document myDocument) throws OrbException {
        setMyNatOrbSessionParam(UtilConfig.returnParam(myDocument));
    }

    private ParamSessionsConfig containsSession(String sessionName) {
        // An empty list counts as not loaded: the method logs an error and returns null, and
        // getSessionOld then throws.
        if (getMyNatOrbSessionParam() == null || getMyNatOrbSessionParam().isEmpty()) {
            log.error("No session loaded, check your configuration files, and call the init method.");
            return null;
        }

        for (ParamSessionsConfig paramSessionsConfig : natOrbSessionParam) {
            // Names match exactly and with case, and the first match wins. A null name matches
            // nothing.
            if (paramSessionsConfig.getNameOfSession().equals(sessionName)) {
                return paramSessionsConfig;
            }
        }
        return null;
    }

    public NatOrbSession getSession(String sessionName) throws OrbException {
        // Once parameters are loaded, or with no provider map, the provider map is ignored.
        if (natOrbSessionParam != null || sessionProviders == null) {
            return getSessionOld(sessionName);
        }
        
        if (sessionName == null) {
            sessionName = NatOrbUtil.getConfiguredDefaultSessionName();
        }

        NatOrbSessionProvider provider = sessionProviders.get(sessionName);
        if (provider == null) {
            throw new OrbException("unable to find an appropriate session");
        }

        return provider.getSession();

    }

    @Deprecated
    private NatOrbSession getSessionOld(String sessionName) {
        ParamSessionsConfig myParam = containsSession(sessionName);
        if (myParam != null) {
            // A new NatOrbSession is built on every call; nothing here caches it.
            return new NatOrbSession(myParam);
        } else {
            throw new OrbException(EnumLogTrace.LogErrorNoSessionParam + sessionName);
        }
    }

    public NatOrbSession getDefaultSession() throws OrbException {
        // The name always comes from UtilConfig, even on the provider path, whereas
        // getDefaultSessionName picks its source by whether a list is loaded.
        return getSession(UtilConfig.getNameOfDefaultSession());
    }

    public List<ParamSessionsConfig> getMyNatOrbSessionParam() {
        return natOrbSessionParam;
    }

    private void setMyNatOrbSessionParam(List<ParamSessionsConfig> myNatOrbSessionParam) {
        this.natOrbSessionParam = myNatOrbSessionParam;
    }

    public String getDefaultSessionName() {
        // Without an XML configuration, the default name is the one configured on NatOrbUtil.
        if (natOrbSessionParam == null) {
            return NatOrbUtil.getConfiguredDefaultSessionName();
        }
        return UtilConfig.getNameOfDefaultSession();
    }

    public static void removeAll() {
        try {
            // A NoClassDefFoundError from this call is swallowed, so removeAll returns normally.
            NatOrbSession.removeAll();
        } catch (NoClassDefFoundError ex) {

        }

    }

    public void loadSessionProviders(Map<String, NatOrbSessionProvider> sessionProviders) {
        // Takes effect only while no parameter list has been loaded.
        this.sessionProviders = sessionProviders;
    }
}
