package fr.brinelix.natorb.utils;

import fr.brinelix.natorb.EnumSessionType;
import fr.brinelix.natorb.NatHibernateSession;
import fr.brinelix.natorb.NatOrb;
import fr.brinelix.natorb.NatOrbSession;
import fr.brinelix.natorb.NatOrbSessionManager;
import fr.brinelix.natorb.NatTransaction;
import fr.brinelix.natorb.OrbException;
import fr.brinelix.natorb.OrbExceptionManager;
import fr.brinelix.natorb.configuration.NatOrbSessionProvider;
import fr.natsystem.copyright.NsCopyright;
import fr.natsystem.internaltools.NsThreadLocal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * NatOrb Utility class for simplify the use with web applications.
 *
 * <P>This class helps in the management of "one session per thread".</P>
 *
 */
@NsCopyright
public class NatOrbUtil {
    
    /** 
     * NatOrbUtility log.
     *  
     */
    public static final Log log = LogFactory.getLog(NatOrbUtil.class);
    
    /** 
     * Path of NatOrb's configuration file for web application.
     *  
     */
    public static final String CONFIG_PATH="/WEB-INF/nat-orb.xml";
    
    /** 
     * Path of NatOrb's configuration file for simple application.
     *  
     */
    public static final String SIMPLE_CONFIG_PATH="nat-orb.xml";
    
    /**
     * Last argument given to init(Object), kept so checkConnection can initialize NatOrb again
     * with the same configuration after a lost connection. null after init(), which is then run
     * again instead.
     */
    private static Object configPathSave = null;
    
    /** 
     * Filter parameter name that activate the management of OrbTransaction.
     *  
     */
    public static final String USE_PARAMETER="natorb-use";
    
    /** 
     * Filter parameter name for allow NatOrb to search the path for it's
     * configuration file with the Servlet context.
     *  
     * <P>The parameter is used like this :
     * <ul>
     * <li>If this parameter is set to true see CONFIG_PATH
     *  in the web application (web.xml) else SIMPLE CONFIG in the class path.</li>
     * <li>If this parameter is not set then it depends on how the
     * init() methode of NatOrbUtil is called.</li>
     * </ul>
     * </P>
     */
    public static final String ORBXMLFILE_PARAMETER="natorb-xmlfile";
    
    /** 
     * Filter parameter name that activate the close of sessions at the end of request.
     *  
     */
    public static final String CLOSESESSION_PARAMETER="natorb-closesession";
    
    /** 
     * Filter parameter name that activate DetachAllBeans() when a page is loaded.
     *  
     */
    public static final String DETACHALLBEANS_PARAMETER="natorb-detachallbeans";
    
    /**
     * Per-thread state for one named session: the session, its open transaction (null when there
     * is none) and the beans attached through this class, which are detached again on close.
     */
    private static final class SessionData {
        public NatOrbSession session;
        public NatTransaction transaction;
        public Collection<Object> attachedItems;
    }
    
    /**
     * Each thread has its own map from session name to SessionData and its own current session
     * name, so these fields never share sessions or transactions between threads.
     */
    private static final NsThreadLocal<Map<String,SessionData>> threadLocalSessionsData = new NsThreadLocal<Map<String,SessionData>>();
    private static final NsThreadLocal<String> threadLocalCurrentSessionName = new NsThreadLocal<String>();
    
    // Sessions configuration cached in a map or given by session providers
    private static Map<String, NatOrbSessionInfo> sessionsMap = null;
    /**
     * When set, init() hands these providers to NatOrb and ignores sessionsMap.
     */
    private static Map<String, NatOrbSessionProvider> sessionProviders = null;
    
    // Ckeck connctin properties
    private static long lastGetSessionTime = System.currentTimeMillis();
    /**
     * 3600000 ms is one hour, so the limit is 7 hours (25,200,000 ms); the product fits in an int.
     */
    private static final long maxInactifTime = 3600000 * 7;
    
    private static String defaultSessionName = null;
    /**
     * When true, init() opens the default session at the end of start-up.
     */
    private static boolean forceInitSession = true;
    private static String sessionFlushMode = "COMMIT";
    
    /** 
     * Get the current flush mode 
     *  
     * @return a String that corresponding to the current flush mode 
     */
    public String getSessionFlushMode() {
        return sessionFlushMode;
    }
    
    /** 
     * For set the flush mode 
     *  
     * @param sessionFlushMode is a String that corresponding to the session flush mode we need
     */
    public void setSessionFlushMode(String sessionFlushMode) {
        // Upper-cased here, unlike setFlushMode, which stores the value as given; a null value
        // throws NullPointerException.
        NatOrbUtil.sessionFlushMode = sessionFlushMode.toUpperCase();
    }
    
    /** 
     * Get the default session name 
     *  
     * @return a String that corresponding to the default session name 
     */
    public String getDefaultSessionName() {
        return defaultSessionName;
    }
    
    /** 
     * Get the default session name 
     *  
     * @return a String that corresponding to the default session name 
     */
    public static String getConfiguredDefaultSessionName() {
        return defaultSessionName;
    }
    
    /** 
     * For set the default session name 
     *  
     * @param defaultSessionName is a String that corresponding to the default session name
     */
    public void setDefaultSessionName(String defaultSessionName) {
        // These instance setters write static fields, so a value set through any instance applies
        // to the whole class and to all threads.
        NatOrbUtil.defaultSessionName = defaultSessionName;
    }
    
    /** 
     * For check if it is forced to open or not a session when calling init() 
     *  
     * @return a boolean that indicate the force initialization of sessions 
     */
    public boolean isForceInitSession() {
        return forceInitSession;
    }
    
    /** 
     * For force sessions initialization when calling init() 
     *  
     * @param forceInitSession is a boolean that indicate if it is forced to open or not a session
     */
    public void setForceInitSession(boolean forceInitSession) {
        NatOrbUtil.forceInitSession = forceInitSession;
    }
    
    /** 
     * For set the sessions Map 
     *  
     * @param sessionsMap is a Map<sessionName, NatorSessionInfo> to create, store and manage NatOrbSession
     */
    public void setSessionsMap(Map<String, NatOrbSessionInfo> sessionsMap) {
        if (sessionsMap != null) {
            // The map is copied, so later changes to the caller's map are not seen; null is
            // ignored and the current map is kept.
            NatOrbUtil.sessionsMap = new HashMap<String, NatOrbSessionInfo>(sessionsMap);
            // As with addNatOrbSessionInfo, a session of the map is the default when none is named.
            if (defaultSessionName == null && !sessionsMap.isEmpty()) {
                defaultSessionName = sessionsMap.keySet().iterator().next();
            }
        }
    }
    
    /** 
     * For set the sessionProviders
     *  
     * @param sessionProviders is a Map<session name, sessionProvider>. It contains the mapping between the name of session and the session provider 
     */
    final public void setSessionProviders(Map<String, NatOrbSessionProvider>  sessionProviders) {
        if (sessionProviders != null) {
            // Stored by reference, not copied; null is ignored and the previous providers are
            // kept.
            NatOrbUtil.sessionProviders = sessionProviders;
        }
    }
    
    /** 
     * Add and store the session to the Map for create a NatOrbSession
     *  
     * @param sessionBean is a NatOrbSessionInfo we need to store for accessing to the session desired
     */
    public static void addNatOrbSessionInfo(NatOrbSessionInfo sessionBean) {
        if (sessionsMap==null) {
            sessionsMap = new HashMap<String, NatOrbSessionInfo>();
        }
        // A second entry with the same name replaces the first, and the last entry added always
        // becomes the default session.
        sessionsMap.put(sessionBean.getSessionName(), sessionBean);
        defaultSessionName = sessionBean.getSessionName();
    }
    
    /** 
     * Set the default session name 
     *  
     * @param sessionName is a String that indicate the default session name
     */
    public static void setDefaultSession(String sessionName) {
        defaultSessionName = sessionName;
    }
    
    /** 
     * Set the session flush mode 
     *  
     * @param flushMode is a String that indicate the flush mode we need
     */
    public static void setFlushMode(String flushMode) {
        sessionFlushMode = flushMode;
    }
    
    // -------------------------    Context Initialization    ------------------
    /** 
     * Activate NatOrb, the resources given in the parameters contain the NatOrb configuration.
     * 
     * <P>This method shoud only be called once in project's cycle.</P>
     * 
     * @param configStream : resource that specify the NatOrb configuration.
     *
     *                         if the parameter is an InputStream then the resource is a XML file,
     *                         if the parameter is a Document then the resource is a DOMTree,
     *                         if the parameter is a string then the resource is the path of the configuration file.
     * @throws fr.brinelix.natorb.OrbException
     * 
     */
    public static void init(Object configStream) throws OrbException {
        // A null argument throws NullPointerException here, before any type check.
        log.debug("Init : "+configStream.toString());
        // Saved before the type check, so an unsupported argument is stored even though an
        // OrbException follows.
        configPathSave = configStream;
        if (configStream instanceof InputStream) {
            NatOrb.natOrbInit((InputStream) configStream);
        } else if (configStream instanceof Document) {
            NatOrb.natOrbInit((Document) configStream);
        } else if (configStream instanceof String) {
            NatOrb.natOrbInit((String) configStream);
        } else {
            throw new OrbException(configStream.getClass().getName()+" is an invalid class type for this method, try InputStream/Document/String");
        }
    }
    
    /**
     * <p>Activate NatOrb</p>
     * <p>Execution mode:</p>
     * <ul>
     * <li>
     * If session providers ({@link NatOrbSessionProvider}) are set, NatOrb is initialized with them.
     * </li>
     * <li>
     * Otherwise the configuration is built from the registered {@link NatOrbSessionInfo},
     * or read from nat-orb.xml when none is registered.
     * </li>
     * </ul>
     * <p>When forceInitSession is set, the default session is opened.</p>
     * <P>This method shoud only be called once in project's cycle.</P>
     */
    public static void init() throws OrbException {
        // Session providers take precedence: sessionsMap and nat-orb.xml are used only when no
        // providers are set.
        if (sessionProviders==null) {
            oldInit();
        } else {
            NatOrb.natOrbInit(sessionProviders);
        }
        // The stream built by oldInit can be read only once: checkConnection runs init() again.
        configPathSave = null;
        if (forceInitSession) {
           // Only used for the log line; the call below picks the session.
           String sessionName = (defaultSessionName==null) ? "default" : defaultSessionName;
            log.debug("get the "+sessionName+" session");
            if (defaultSessionName==null) {
                // With no configured default, the thread's current session name is used, which
                // falls back to NatOrb's own default.
                getSession();
            } else {
                getSession(defaultSessionName);
            }
        }
    }

    /**
     * Activate NatOrb with an XML configuration built from the sessions map,
     * or with the nat-orb.xml file when no session is registered.
     */
    @Deprecated
    private static void oldInit() {
        String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<orbConfig>\n"
                + "<orbSessions default=\""+defaultSessionName+"\" >";
        String xmlTail = "\n</orbSessions>\n"
                + "</orbConfig>";
        
        if (sessionsMap!=null) {
            String natorbxml = xmlHeader;
            for (Map.Entry<String, NatOrbSessionInfo> entry : sessionsMap.entrySet()) {
                NatOrbSessionInfo session = entry.getValue();
                // The map key wins over the name stored in the info, so the generated XML always
                // uses the key.
                session.setSessionName(entry.getKey());
                natorbxml += session.getXmlSession();
            }
            natorbxml += xmlTail;
            log.debug("\nnat-orb.xml = \n"+natorbxml+"\n");
            init(new ByteArrayInputStream(natorbxml.getBytes(StandardCharsets.UTF_8)));
        } else {
            // With nothing registered, the simple configuration path is passed as a String.
            init(SIMPLE_CONFIG_PATH);
        }
    }
    
    /** 
     * Commit all transactions, close all sessions and clear the NatOrbSessionManager.
     * 
     *  @throws fr.brinelix.natorb.OrbException
     */
    public static void terminate() throws OrbException {
        log.info("Terminate ...");
        // The finally block closes sessions and clears the manager even when a commit fails. The
        // commit exception is then rethrown, unless closing also throws, in which case the close
        // exception replaces it.
        try {
            commitAllTransactions();
        } finally {
            closeAllSessions();
            NatOrbSessionManager.removeAll();
        }
    }
    
    // -------------------------    Session Management    ------------------
    
    private static SessionData getSessionData(String sessionName) {
        Map<String,SessionData> map = getSessionsDataMap();
        return map.get(sessionName);
    }
    
    private static Map<String, SessionData> getSessionsDataMap() {
        Map<String,SessionData> map = threadLocalSessionsData.get();
        // Created lazily, so any lookup on a new thread leaves an empty map behind.
        if (map == null) {
            map = new HashMap<String,SessionData>();
            threadLocalSessionsData.set(map);
        }
        return map;
    }
    
    private static void removeSessionData(String sessionName) {
        // Does not create the map: with no map there is nothing to remove.
        Map<String,SessionData> map = threadLocalSessionsData.get();
        if (map!=null) {
            map.remove(sessionName);
        }
    }
    
    /** 
     * Get the current session name 
     * <P>
     * if currentSessionName is null, the method will return the default session name
     * </P>
     *  
     * @return currentSessionName that a String which is the current session name
     */
    public static String getCurrentSessionName() {
        String currentSessionName = threadLocalCurrentSessionName.get();
        if (currentSessionName == null) {
            // Falls back to NatOrb's default name, not to the defaultSessionName field of this
            // class.
            return NatOrb.getDefaultSessionName();
        } else {
            return currentSessionName;
        }
    }
    
    /** 
     * Set the current session name to work in a session. 
     * 
     * <P>
     * This methode is called by getSession(String name)
     * </P>
     * @param currentSessionName : the session's name for the current thread
     */
    public static void setCurrentSessionName(String currentSessionName) {
        threadLocalCurrentSessionName.set(currentSessionName);
    }
    
    /** 
     * Get the session corresponding to the name sessionName 
     * If the session doesn't exist or is no more valid then try to renew the session
     *  
     * @param sessionName : the name of the session to get
     * 
     * @return NatOrbSession
     * 
     */
    public static NatOrbSession getSession(String sessionName) throws OrbException {
        SessionData sessionData = getSessionData(sessionName);
        // A missing entry, a null session or a closed session gets a new entry; the old entry's
        // transaction and attached-bean list are dropped.
        if (sessionData == null || sessionData.session == null || !sessionData.session.isOpen()) {
            sessionData = renewSessionData(sessionName);
        }
        // The requested session becomes current for this thread on every call, including calls
        // made only to create the entry.
        setCurrentSessionName(sessionName);
        
        // The inactivity check runs only for Hibernate sessions. The timestamp is static, so the
        // gap is measured since the last such call from any thread and any session.
        if (EnumSessionType.HIBERNATE.equalsIgnoreCase(sessionData.session.getTypeOfSession())) {
            long now = System.currentTimeMillis();
            long before = lastGetSessionTime;
            // Updated before the check, so the nested getSession calls below see a gap near zero
            // and do not check again.
            lastGetSessionTime = now;
            // Example: a previous call 7 h earlier gives now - before = 25,200,000 ms, which
            // triggers the check.
            if ((now - before) >= maxInactifTime) {
                log.info("inactivity detected after "+millisToDelay(now - before)+" : check for connection");
                if (!checkConnection()) {
                    // checkConnection returns false both for an invalid connection and after a
                    // re-initialization, so the session held by this entry is closed (it may be
                    // already) and replaced by a newly obtained one.
                    sessionData.session.close();
                    sessionData.session = getSession(sessionName);
                }
            }
        }
        // Beans registered with the session are reattached on every call, not only when the
        // session is renewed.
        sessionData.session.reattachRegisteredBeans();
        return sessionData.session;
    }
    
    // Renew a session where no one exists or no more valid.
    private static SessionData renewSessionData(String sessionName) {
        Map<String,SessionData> map = getSessionsDataMap();
        
        SessionData sessionData = new SessionData();
        // The new entry has no transaction and an empty attached list, and it replaces any
        // previous entry for this name.
        sessionData.session = NatOrb.getSession(sessionName);
        sessionData.attachedItems = new ArrayList<Object>();
        
        map.put(sessionName, sessionData);
        
        return sessionData;
    }
    
    /** 
     * Get the current session (we use getCurrentSessionName to get the current session name)
     *  
     * @return NatSession
     */    
    public static NatOrbSession getSession() throws OrbException {
        return getSession(getCurrentSessionName());
    }
    
    /** 
     * Rattache object to the session sessionName.
     * 
     * @param sessionName : the session session Name
     * @param bean : the method need an Object to run
     */
    public static void attachToSession(String sessionName,Object bean) {
        SessionData sessionData = getSessionData(sessionName);
        if (sessionData == null) {
            // Creating the entry through getSession also makes sessionName the current session of
            // the thread.
            getSession(sessionName);
            sessionData = getSessionData(sessionName);
        }
        sessionData.session.reattachOrbObject(bean);
        // List membership uses equals, so an equal bean is listed once, though it is reattached on
        // each call.
        if (!sessionData.attachedItems.contains(bean)) {
            sessionData.attachedItems.add(bean);
        }
    }
    
    /** 
     * Rattache object to the current session
     *  
     * @param bean : the method need an Object to run
     */
    public static void attachToSession(Object bean) {
        attachToSession(getCurrentSessionName(),bean);
    }
    
    /** 
     * Detache object to the session corresponding to the session's name
     * 
     * @param sessionName : the name of the Session
     * @param bean : the Object to be detached
     */
    public static void detachFromSession(String sessionName,Object bean) {
        SessionData sessionData = getSessionData(sessionName);
        if (sessionData != null) {
            // The bean is detached from the session even if it was not attached through this
            // class.
            sessionData.session.detachOrbObject(bean);
            if (sessionData.attachedItems.contains(bean)) {
                sessionData.attachedItems.remove(bean);
            }
        } else {
            log.debug("This session doesn't exist or not created yet : "+sessionName);
        }
    }
    
    /** 
     * For detached an object from the current session
     * 
     * @param bean : the Java bean to be detached
     */
    public static void detachFromSession( Object bean) {
        detachFromSession(getCurrentSessionName() , bean);
    }
    
    /** 
     * For destroy a session and set current name of session to null if its the current session
     * then detached all beans associated and close the session.
     * 
     * @param sessionName : the name of the session as it is declared in the configuration file
     */
    public static void closeSession(String sessionName) throws OrbException {
        SessionData sessionData = getSessionData(sessionName);
        if (sessionData != null) {
            // Order: detach the listed beans while the session is still open, drop the entry,
            // reset the current name if it pointed here, then close. If close throws, the entry is
            // already gone.
            sessionData.session.detachOrbCollection(sessionData.attachedItems);
            removeSessionData(sessionName);
            if (Objects.equals(sessionName, getCurrentSessionName())) {
                setCurrentSessionName(null);
            }
            sessionData.session.close();
        }
    }
    
    /** 
     * For terminate the current session
     * all beans associated to the
     * session ar also detached.
     */
    public static void closeSession() throws OrbException {
        closeSession(getCurrentSessionName());
    }
    
    /** 
     * For terminate all pending sessions
     *     all beans associated to the
     *     session ar also detached.
     */
    public static void closeAllSessions() throws OrbException {
        OrbException exception = null;
        
        Map<String,SessionData> map = getSessionsDataMap();
        // closeSession removes entries from the map, so iterate over a copy of the keys
        Set<String> keys = new HashSet<String>(map.keySet());
        for (String sessionName : keys) {
            try {
                NatOrbUtil.closeSession(sessionName);
            } catch (OrbException e) {
                log.error("Cannot close session with session name :"+sessionName,e);
                // Every session is still tried; only the last failure is rethrown, and earlier
                // ones are only logged.
                exception = e;
            }
        }
        // The thread state is reset even if some sessions failed to close.
        threadLocalSessionsData.set(null);
        threadLocalCurrentSessionName.set(null);
        
        if (exception!=null) throw exception;
    }
    
    /** 
     * For clear a session
     * 
     * @param sessionName : the name of the session as it is declared in the configuration file
     */
    public static void clearSession(String sessionName) throws OrbException {
        SessionData sessionData = getSessionData(sessionName);
        if (sessionData != null) {
            sessionData.session.clear();
        }
    }
    
    /** 
     * For clear current session
     */
    public static void clearSession() throws OrbException {
        clearSession(getCurrentSessionName());
    }
    
    // -------------------------    Transaction Management    ------------------
    /** 
     * For begin a new Transaction for the session sessionName
     *  
     * @param sessionName : String that contains the session's name
     */
    public static void beginTransaction(String sessionName) throws OrbException {
        SessionData sessionData = getSessionData(sessionName);
        // A transaction already open for this session is kept, so repeated calls do not nest or
        // restart it.
        if (sessionData == null || sessionData.transaction == null) {
            NatTransaction tx = getSession(sessionName).beginTransaction();
            // Read again because getSession may have created or replaced the entry.
            sessionData = getSessionData(sessionName);
            sessionData.transaction = tx;
            // An empty flush mode leaves the session's flush mode unchanged.
            if (!"".equals(sessionFlushMode)) {
                sessionData.session.setFlushMode(sessionFlushMode);
            }
        }
    }
    
    /** 
     * For begin a new Transaction in current session
     */
    public static void beginTransaction() throws OrbException {
        beginTransaction(getCurrentSessionName());
    }
    
    /** 
     * For commit a Transaction in the session sessionName
     *  
     * @param sessionName : String that contains the session's name
     */
    public static void commitTransaction(String sessionName) throws OrbException {
        SessionData sessionData = getSessionData(sessionName);
        if (sessionData!=null) {
            try {
                if (sessionData.transaction != null) {
                    sessionData.transaction.commit();
                } else {
                    log.debug("No transaction in the current session.");
                }
                // Cleared whether or not a transaction existed, so the next beginTransaction
                // starts a new one.
                sessionData.transaction = null;
            } catch (OrbException ex) {
                try {
                    log.error(ex.getMessage(),ex);
                    log.error("Commit throw an exception : try to rollback");
                    // Reached only when commit threw, so the transaction is non-null here. A
                    // rollback failure is only logged, cause by cause; the commit exception is the
                    // one rethrown.
                    sessionData.transaction.rollBack();
                } catch (OrbException exr) {
                    log.error("Rollback after commit in exception failed :");
                    for (Throwable e = exr; e != null; e = e.getCause()) {
                        log.error("Caused by "+e.getMessage());
                    }
                }
                sessionData.transaction = null;
                throw ex;
            }
        }
    }
    
    /** 
     * For commit the transaction of the current session
     */
    public static void commitTransaction() throws OrbException {
        commitTransaction(getCurrentSessionName());
    }
    
    /** 
     * For commit All transactions
     */
    public static void commitAllTransactions() throws OrbException {
        OrbException exception = null;
        
        Map<String,SessionData> map = getSessionsDataMap();
        // Iterates a copy of the keys; every session is tried and only the last failure is
        // rethrown.
        for (String sessionName : new HashSet<String>(map.keySet())) {
            try {
                commitTransaction(sessionName);
            } catch (OrbException ex) {
                log.error("Cannot commit transaction for session name : "+sessionName, ex);
                exception = ex;
            }
        }
        
        if (exception!=null) throw exception;
    }
    
    /** 
     * For rollback a transaction in session sessionName
     *  
     * @param sessionName : String that contains the session's name
     */
    public static void rollbackTransaction(String sessionName) throws OrbException {
        SessionData sessionData = getSessionData(sessionName);
        if (sessionData != null) {
            try {
                if (sessionData.transaction != null) {
                    sessionData.transaction.rollBack();
                    sessionData.transaction = null;
                }
            } catch (OrbException ex) {
                // The transaction is forgotten even when rollback fails, so the session is not
                // left marked as in a transaction.
                sessionData.transaction = null;
                log.error(ex.getMessage(),ex);
                throw ex;
            }
        }
    }
    
    /** 
     * For rollback a transaction in current session
     */
    public static void rollbackTransaction() throws OrbException {
        rollbackTransaction(getCurrentSessionName());
    }
    
    /** 
     * Check if the session is in a Transaction 
     *  
     * @param sessionName : String that contains the session's name
     * 
     * @return int : > 0 if the session is in a transaction.
     */
    public static int inTransaction(String sessionName) {
        SessionData sessionData = getSessionData(sessionName);
        if (sessionData != null && sessionData.transaction != null) {
            // Only 1 or 0 is ever returned.
            return 1;
        } else {
            return 0;
        }
    }
    
    /** 
     * Check if the current session is in a Transaction 
     *  
     * @return int : > 0 if the current session is in a transaction.
     */
    public static int inTransaction() {
        return inTransaction(getCurrentSessionName());
    }
    
    /** 
     * Check if the current Session is opened
     * 
     * @return boolean : true if yes else false
     */
    public static boolean inSession()
    {
        return inSession(getCurrentSessionName());
    }
    
    /** 
     * Check the session is opened
     * 
     * @param sessionName : String that contains the session's name 
     *  
     * @return boolean : true if yes else false
     */
    public static boolean inSession(String sessionName) {
        SessionData sessionData = getSessionData(sessionName);
        // True for any entry holding a session, even one that has since been closed; no isOpen
        // check is made.
        if (sessionData != null && sessionData.session != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /** 
     * For rollback all transactions
     */
    public static void rollbackAllTransactions() throws OrbException {
        OrbException exception = null;
        
        Map<String,SessionData> map = getSessionsDataMap();
        // Rollback adds or removes no entries, so the map is iterated directly; the last failure
        // is rethrown after all sessions are tried.
        for (Map.Entry<String,SessionData> entry : map.entrySet()) {
            String sessionName = entry.getKey();
            try {
                rollbackTransaction(sessionName);
            } catch (OrbException e) {
                log.error("Cannot rollback transaction for session name :"+sessionName);
                exception = e;
            }
        }
        
        if (exception!=null) throw exception;
    }
    
    // -------------------------    Check connection    ------------------
    
    private static String millisToDelay(long millis) {
        // Example: 3,723,000 ms gives 1h2m3s. Zero parts are left out and milliseconds are
        // dropped, so less than one second gives an empty string.
        long hours = millis / (3600 * 1000);
        long minutes = (millis / (60 * 1000)) - (hours * 60);
        long seconds = (millis / (1000)) - (hours * 3600) - (minutes * 60);
        String delay = "";
        if (hours != 0) {
            delay += hours+"h";
        }
        if (minutes != 0) {
            delay += minutes+"m";
        }
        if (seconds != 0) {
            delay += seconds+"s";
        }
        return delay;
    }
    
    
    private static boolean checkConnection() {
        // getSession() re-enters getSession with the current name; the timestamp was already
        // updated, so no second check happens.
        if (EnumSessionType.HIBERNATE.equalsIgnoreCase(getSession().getTypeOfSession())) {
            Connection conn = NatHibernateSession.connection();
            try {
                // JDBC timeout in seconds; false makes the caller fetch the session again.
                return conn.isValid(5);
            } catch (SQLException ex) {
                log.info("Connection is lost : "+ex.getMessage());
                log.info("Re-initialize the context of NatOrb");
                // On SQLException all transactions are committed and sessions closed, then NatOrb
                // is initialized again from the saved configuration, or by init() when that
                // started it; false is still returned.
                terminate();
                if (configPathSave != null) {
                    init(configPathSave);
                } else {
                    init();
                }
            }
        }
        return false;
    } 
    // -------------------------    Error Manager    ------------------
    
    /** 
     * Get the error message of the session
     *  
     * @param sessionName : the name of the session
     * 
     * @return String : message describe the error occured when working with current session.
     */
    public static String getErrorMessage(String sessionName) {
        return OrbExceptionManager.getErrorMessage(sessionName);
    }
    
    /** 
     * Get the error code of the session
     *  
     * @param sessionName : the name of the session
     * 
     * @return int : error code for the specified session
     */
    public static int getErrorCode(String sessionName) {
        return OrbExceptionManager.getErrorCode(sessionName);
    }
    
    /**
     * Clear all error messages and codes for the specified session.
     * 
     * @param sessionName : the name of the session 
     */
    public static void clearErrors(String sessionName) {
        OrbExceptionManager.clearErrors(sessionName);
    }
    
    /** 
     * Get the error message of the current session
     *  
     * @return String : message describe the error occured when working with current session.
     */
    public static String getErrorMessage()  {
        return OrbExceptionManager.getErrorMessage(getCurrentSessionName());
    }
    
    /** 
     * Get the error code of the current session.
     *  
     * @return int : error code for the current session
     */
    public static int getErrorCode()   {
        return OrbExceptionManager.getErrorCode(getCurrentSessionName());
    }
    
    /**
     * Clear all error messages and codes for the current session.
     */
    public static void clearErrors() {
        OrbExceptionManager.clearErrors(getCurrentSessionName());
    }
    
    // -------------------------    setUserSessionId and removeUserSessionId    ------------------
    
    public static void setUserSessionId(String id) {
        // Works on the current session, opening it if the thread has none.
        getSession().setUserSessionId(id);
    }
    
    public static void removeUserSessionId(String id) {
        getSession().removeUserSessionId(id);
    }
    
}
