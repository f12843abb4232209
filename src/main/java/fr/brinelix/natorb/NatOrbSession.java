/*
 * Wraps one persistence backend behind a single facade. The first constructor reads the session
 * name and type from a ParamSessionsConfig and builds a Hibernate, JDO or EJB3/JPA backend, while
 * the second takes a ready backend. Almost every public method then forwards to that backend
 * unchanged. A few methods add their own handling: debug logging of SQL and ORM bind values,
 * skipping null or empty input, caching the last flush mode, and EJB3/JPA-only operations that
 * other types turn into no-ops. Static methods keep a list of registered beans, stored in the
 * current HTTP session when one is found and in one static list otherwise, which
 * reattachRegisteredBeans later walks to reattach each bean to this session.
 */
package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;
import fr.natsystem.copyright.NsCopyright;
import fr.natsystem.nsconfig.NsConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@NsCopyright
public class NatOrbSession {

    // MEMBERS
    private static final Log log = LogFactory.getLog(NatOrb.class);
    /**
     * Written to the log when a transaction begins and when the session closes, and returned by
     * getSessionName.
     */
    private String sessionName;
    /**
     * Matched against the EnumSessionType constants without regard to case, both when choosing the
     * backend and each time isEjb3Session decides whether an EJB3-only method runs.
     */
    private String typeOfSession;
    /**
     * Receives almost every call; it is set once in a constructor and never replaced.
     */
    private IGenericNatSession myIGenericNatSession;
    /**
     * The mode last asked of this session. Asking for it again skips the backend call.
     */
    private String _flushMode = "";

    /**
     * Attribute key under which the registered-bean list is kept in the HTTP session.
     */
    private static final String NS_REGISTRED_BEANS = "_NS_REGISTRED_BEANS_";
    /**
     * Fallback list, used only when no HTTP session is found; being static, it is shared by every
     * instance and every caller in the class loader.
     */
    private static final List<Object> _allRegistredBeans = new ArrayList<Object>();

    // CONSTRUCTORS
    public NatOrbSession(ParamSessionsConfig myParam) throws OrbException {
        // Only OrbException is caught. Any OrbException raised in this block, including the
        // unknown-type one below, is rethrown wrapped in a new OrbException with the
        // LogErrorNoSessionParam message and the original as its cause.
        try {
            log.info(EnumLogTrace.LogCreateSession + myParam.getNameOfSession() + "/" + myParam.getTypeOfSession());

            sessionName = myParam.getNameOfSession();
            typeOfSession = myParam.getTypeOfSession();

            // The comparison ignores case, so a type written in upper, lower or mixed case picks
            // the same backend.
            if (typeOfSession.equalsIgnoreCase(EnumSessionType.HIBERNATE)) {
                myIGenericNatSession = new NatHibernateSession(myParam);
            } else if (typeOfSession.equalsIgnoreCase(EnumSessionType.JDO)) {
                myIGenericNatSession = new NatJdoSession(myParam);
            } else if (typeOfSession.equalsIgnoreCase(EnumSessionType.EJB3) || typeOfSession.equalsIgnoreCase(EnumSessionType.JPA)) {
                myIGenericNatSession = new NatEjb3Session(myParam);
            } else {
                // This is caught just below and reaches the caller only as the cause of the
                // wrapping exception.
                throw new OrbException("Unknown session type : " + typeOfSession);
            }
        } catch (OrbException ex) {
            throw new OrbException(EnumLogTrace.LogErrorNoSessionParam, ex);
        }

    }

    /**
     * The type is not checked against the session's class. Passing "EJB3" or "JPA" with anything
     * but a NatEjb3Session makes clear(), setUserSessionId(), removeUserSessionId() and
     * isEntityManaged() throw ClassCastException.
     */
    public NatOrbSession(final IGenericNatSession session, final String sessionName, final String sessionType) {
        // Nothing is validated here: the backend, name and type are stored exactly as given.
        log.info(EnumLogTrace.LogCreateSession + sessionName + "/" + sessionType);

        this.sessionName = sessionName;
        typeOfSession = sessionType;
        myIGenericNatSession = session;
    }

    // METHODS
    public <T> Collection<T> executeOrbQuery(final Class<T> orbClass, final String whereClause, final String orderBy)
            throws OrbException {
        return myIGenericNatSession.executeOrbQuery(orbClass, whereClause, orderBy);
    }

    public <T> Collection<T> executeOrbQuery(final Class<T> orbClass) throws OrbException {
        return myIGenericNatSession.executeOrbQuery(orbClass);
    }

    public <T> Collection<T> executeOrbQuery(final Class<T> orbClass, final String whereClause) throws OrbException {
        return myIGenericNatSession.executeOrbQuery(orbClass, whereClause);
    }

    public <T> NatOrbQuery<T> getNamedQuery(final String namedQuery) throws OrbException {
        return myIGenericNatSession.getNamedQuery(namedQuery);
    }

    public <T> T getOrbObject(final Class<T> orbClass, final Object id) throws OrbException {
        return myIGenericNatSession.getOrbObject(orbClass, id);
    }

    public <T> T getOrbObjectRefreshed(final Class<T> orbClass, final Object id) throws OrbException {
        return myIGenericNatSession.getOrbObjectRefreshed(orbClass, id);
    }

    public <T> T getGenericOrbObjectRefreshed(final Class<T> orbClass, final Object id) throws OrbException {
        return myIGenericNatSession.getGenericOrbObjectRefreshed(orbClass, id);
    }

    public void update(final Object orbObject) throws OrbException {
        myIGenericNatSession.update(orbObject);
    }

    public void update(final Class<?> orbClass, final String whereClause) throws OrbException {
        myIGenericNatSession.update(orbClass, whereClause);
    }

    public void delete(final Object orbObject) throws OrbException {
        myIGenericNatSession.delete(orbObject);
    }

    /**
     * The session name is logged at info level before the backend call, and the returned
     * transaction at debug level.
     */
    public NatTransaction beginTransaction() throws OrbException {
        log.info(EnumLogTrace.LogBeginTransaction + sessionName);
        NatTransaction natTran = myIGenericNatSession.beginTransaction();
        log.debug("begin Nat Transaction :");
        log.debug(natTran);
        return natTran;
    }

    public <T> NatOrbQuery<T> createOrbQuery(final Class<T> orbClass, final String whereClause) throws OrbException {
        return myIGenericNatSession.createOrbQuery(orbClass, whereClause);
    }

    public <T> NatOrbQuery<T> createOrbQuery(final Class<T> orbClass, final String whereClause, final String orderBy)
            throws OrbException {
        return myIGenericNatSession.createOrbQuery(orbClass, whereClause, orderBy);
    }

    public <T> NatOrbQuery<T> createOrbNativeQuery(final Class<T> orbClass, final String whereClause, final String orderBy,
            final String joins) throws OrbException {
        return myIGenericNatSession.createOrbNativeQuery(orbClass, whereClause, orderBy, joins);
    }

    public void insert(final Object orbObject) throws OrbException {
        myIGenericNatSession.insert(orbObject);
    }

    /**
     * The close line is logged only after the backend close returns, so a failing close leaves no
     * log entry.
     */
    public void close() throws OrbException {
        myIGenericNatSession.close();
        log.info(EnumLogTrace.LogCloseSession + sessionName);
    }

    /**
     * This is a no-op for every type except EJB3 and JPA.
     */
    public void clear() {
        if (isEjb3Session()) {
            ((NatEjb3Session) myIGenericNatSession).clear();
        }
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getTypeOfSession() {
        return typeOfSession;
    }

    public <T> NatOrbQuery<T> createOrbQuery(final Class<T> orbClass, final String whereClause, final String orderBy, final String joins)
            throws OrbException {
        return myIGenericNatSession.createOrbQuery(orbClass, whereClause, orderBy, joins);
    }

    public <T> Collection<T> executeOrbQuery(final Class<T> orbClass, final String whereClause, final String orderBy,
            final String joins) throws OrbException {
        return myIGenericNatSession.executeOrbQuery(orbClass, whereClause, orderBy, joins);
    }

    public int executeSqlCall(final String sqlCall) throws OrbException {
        return myIGenericNatSession.executeSqlCall(sqlCall);
    }

    public <T> Collection<T> executeNqlStatment(final Class<T> orbClass, final String nqlStatment) throws OrbException {
        return myIGenericNatSession.executeNqlStatment(orbClass, nqlStatment);
    }

    /**
     * Passes an empty where clause; what an empty clause counts is decided by the backend.
     */
    public int getCount(final Class<?> orbClass) throws OrbException {
        return getCount(orbClass, "");
    }

    public int getCount(final Class<?> orbClass, final String whereClause) throws OrbException {
        return myIGenericNatSession.getCount(orbClass, whereClause);
    }

    public <T> NatOrbQuery<T> createCountQuery(final Class<T> orbClass, final String whereClause) throws OrbException {
        return myIGenericNatSession.createCountQuery(orbClass, whereClause);
    }

    public <T> NatOrbQuery<T> createNativeCountQuery(final Class<T> orbClass, final String whereClause) throws OrbException {
        return myIGenericNatSession.createNativeCountQuery(orbClass, whereClause);
    }

    public <T> NatOrbQuery<T> createAggregateQuery(String aggFunction, final Class<T> orbClass, final String field,
            final String whereClause, final String groupBy) throws OrbException {
        return myIGenericNatSession.createAggregateQuery(aggFunction, orbClass, field, whereClause, groupBy);
    }

    public Object getOrbObjectId(final Object orbObject) throws OrbException {
        return myIGenericNatSession.getOrbObjectId(orbObject);
    }

    public <T> T reattachOrbObject(final T orbObject) throws OrbException {
        return myIGenericNatSession.reattachOrbObject(orbObject);
    }

    public void reattachOrbCollection(final Collection<?> coll) throws OrbException {
        myIGenericNatSession.reattachOrbCollection(coll);
    }

    public Object detachOrbObject(final Object orbObject) throws OrbException {
        return myIGenericNatSession.detachOrbObject(orbObject);
    }

    /**
     * A null or empty collection returns at once, without logging and without reaching the
     * backend.
     */
    public void detachOrbCollection(final Collection<?> coll) throws OrbException {
        if (coll != null && !coll.isEmpty()) {
            if (log.isDebugEnabled())
                log.debug("Detaching all attached beans ... ");
            myIGenericNatSession.detachOrbCollection(coll);
        }
    }

    /**
     * Returns whatever object the backend exposes, typed only as Object.
     */
    public Object getNativeSession() {
        return myIGenericNatSession.getNativeSession();
    }

    public NatSPQuery createNatSPQuery(final String sqlCall) throws OrbException {
        return myIGenericNatSession.createNatSPQuery(sqlCall);
    }

    /**
     * Both shorter overloads fill a missing where clause or group-by with "" and end in the
     * four-argument getSum.
     */
    public double getSum(final Class<?> orbClass, final String field) throws OrbException {
        return getSum(orbClass, field, "", "");
    }

    public double getSum(final Class<?> orbClass, final String field, final String whereClause) throws OrbException {
        return getSum(orbClass, field, whereClause, "");
    }

    public double getSum(final Class<?> orbClass, final String field, final String whereClause, final String groupBy)
            throws OrbException {
        return myIGenericNatSession.getSum(orbClass, field, whereClause, groupBy);
    }

    public <T> NatOrbQuery<T> createSumQuery(final Class<T> orbClass, final String field, final String whereClause, final String groupBy)
            throws OrbException {
        return myIGenericNatSession.createSumQuery(orbClass, field, whereClause, groupBy);
    }

    public void saveOrUpdate(final Object orbObject) throws OrbException {
        myIGenericNatSession.saveOrUpdate(orbObject);
    }

    /**
     * Static and instance-free: it calls NatHibernateSession.clearFactorys whatever backend any
     * open session uses.
     */
    public static void removeAll() {
        NatHibernateSession.clearFactorys();
    }

    /**
     * Bind values are formatted only when debug logging is on, so the string building costs
     * nothing otherwise.
     */
    public List<?> executeSQLStatment(final String sqlQuery, final Object[] hosts) throws OrbException {
        if (log.isDebugEnabled()) {
            log.debug("Execute SQL : " + sqlQuery);
            if (hosts != null) {
                // Example: hosts {7, null, "x"} gives "[7,NULL,x]". A null element prints as NULL
                // instead of calling toString on it.
                String szValues = "[";
                for (int h = 0; h < hosts.length; h++) {
                    if (hosts[h] != null)
                        szValues += hosts[h].toString();
                    else
                        szValues += "NULL";

                    // A comma is added after every element except the last, so a single element
                    // gives "[7]" and an empty array gives "[]".
                    if (h < hosts.length - 1)
                        szValues += ",";
                }
                szValues += "]";
                log.debug("Values : " + szValues);
            }
        }

        return myIGenericNatSession.executeSQLStatment(sqlQuery, hosts);
    }

    public List<?> executeSQLStatment(final String sqlQuery) throws OrbException {
        // Goes straight to the backend with null hosts, so this overload writes none of the debug
        // lines of the two-argument one.
        return myIGenericNatSession.executeSQLStatment(sqlQuery, null);
    }

    public List<?> executeORMStatment(final String ormQuery, final Object[] hosts) throws OrbException {
        if (log.isDebugEnabled()) {
            log.debug("Execute ORB : " + ormQuery);
            if (hosts != null) {
                String szValues = "[";
                for (int h = 0; h < hosts.length; h++) {
                    if (hosts[h] != null)
                        szValues += hosts[h].toString();
                    else
                        szValues += "NULL";

                    if (h < hosts.length - 1)
                        szValues += ",";
                }
                szValues += "]";
                log.debug("Values : " + szValues);
            }
        }
        return myIGenericNatSession.executeORMStatment(ormQuery, hosts);
    }

    /**
     * Like the one-argument executeSQLStatment, this skips the debug logging and passes null
     * hosts.
     */
    public List<?> executeORMStatment(final String ormQuery) throws OrbException {
        return myIGenericNatSession.executeORMStatment(ormQuery, null);
    }

    public void refresh(final Object orbObject) throws OrbException {
        // A null object returns without touching the backend.
        if (orbObject == null)
            return;
        if (log.isDebugEnabled())
            log.debug("Refreshing object ... id = " + getOrbObjectId(orbObject));
        myIGenericNatSession.refresh(orbObject);
    }

    public void flush() throws OrbException {
        if (log.isDebugEnabled())
            log.debug("Flushing session ...");
        myIGenericNatSession.flush();
    }

    /**
     * Only the String overload below calls this, after mapping a mode name to its
     * IGenericNatSession constant.
     */
    private void setFlushMode(final int flushMode) {
        myIGenericNatSession.setFlushMode(flushMode);
    }

    public void setFlushMode(final String flushMode) {
        // A repeat of the last name, in any case, returns with no backend call and no log. Because
        // _flushMode starts as "", the first non-empty mode always goes through.
        if (_flushMode.equalsIgnoreCase(flushMode))
            return;

        if (log.isDebugEnabled())
            log.debug("Setting session's flush mode to : " + flushMode);

        // Names match case-insensitively, so "commit" and "Commit" both select FLUSH_MODE_COMMIT.
        if ("COMMIT".equalsIgnoreCase(flushMode))
            setFlushMode(IGenericNatSession.FLUSH_MODE_COMMIT);
        else if ("AUTO".equalsIgnoreCase(flushMode))
            setFlushMode(IGenericNatSession.FLUSH_MODE_AUTO);
        else if ("ALWAYS".equalsIgnoreCase(flushMode))
            setFlushMode(IGenericNatSession.FLUSH_MODE_ALWAYS);
        else if ("MANUAL".equalsIgnoreCase(flushMode))
            setFlushMode(IGenericNatSession.FLUSH_MODE_MANUAL);
        else {
            // An unrecognized name is only logged as an error; the backend's flush mode is left as
            // it was.
            log.error("This flush mode " + flushMode + " is incorrect, use Only [commit,auto,always,manual]");
        }

        // The name is stored even when unrecognized, so asking again for that same name returns
        // early at the check above, without a second error line.
        _flushMode = flushMode;
    }

    /**
     * A NullPointerException from NsConfig.getSession is taken to mean there is no HTTP session,
     * and null is returned so callers fall back to the static list.
     */
    private static HttpSession getHttpSession() {
        try {
            return NsConfig.getSession();
        } catch (NullPointerException ex) {
            return null;
        }
    }

    public void reattachRegisteredBeans() {
        // The static list is only the default. When an HTTP session exists, its attribute replaces
        // it even if that attribute is missing, and a missing attribute then ends the method.
        List<Object> listBeans = _allRegistredBeans;

        HttpSession sess = getHttpSession();
        if (sess != null)
            listBeans = (List<Object>) sess.getAttribute(NS_REGISTRED_BEANS);

        if (listBeans == null)
            return;

        if (listBeans.isEmpty())
            return;

        // Beans are reattached one by one in list order through this instance's reattachOrbObject.
        // An exception from one bean stops the loop and leaves the later beans unattached.
        for (int b = 0; b < listBeans.size(); b++)
            reattachOrbObject(listBeans.get(b));
    }

    /**
     * Static; a null bean is ignored.
     */
    public static void deregisterBean(final Object bean) {
        if (bean == null)
            return;

        List<Object> listBeans = _allRegistredBeans;

        HttpSession sess = getHttpSession();
        if (log.isDebugEnabled())
            log.debug("Deregister bean : " + bean.toString() + " for session : " + (sess != null ? sess.getId() : "Not J2EE"));

        // As in reattachRegisteredBeans, an HTTP session replaces the static list. If that session
        // has no list attribute, nothing is removed.
        if (sess != null)
            listBeans = (List<Object>) sess.getAttribute(NS_REGISTRED_BEANS);

        // Matching uses equals, and only the first equal element is removed.
        if (listBeans != null)
            if (listBeans.contains(bean))
                listBeans.remove(bean);
    }

    /**
     * Null beans, and beans for which NatHibernateSession.contains returns false, are not
     * registered, whatever type this session has.
     */
    public static void registerBean(final Object bean) {
        if (bean == null)
            return;

        List<Object> listBeans = _allRegistredBeans;

        if (!NatHibernateSession.contains(bean))
            return;

        HttpSession sessHttp = getHttpSession();
        // Not guarded by isDebugEnabled, so bean.toString() runs on every registration.
        log.debug("Register bean : " + bean.toString() + " for session : " + (sessHttp != null ? sessHttp.getId() : "Not J2EE"));

        if (sessHttp != null) {
            // A missing attribute gets a new list, which is stored in the session only after the
            // bean is added below.
            listBeans = (List<Object>) sessHttp.getAttribute(NS_REGISTRED_BEANS);
            if (listBeans == null)
                listBeans = new ArrayList<Object>();
        }

        // An equal bean already in the list is skipped, so each bean appears once. The static list
        // needs no store after add; the HTTP list is set again so a newly created list is saved.
        if (!listBeans.contains(bean)) {
            listBeans.add(bean);
            if (sessHttp != null)
                sessHttp.setAttribute(NS_REGISTRED_BEANS, listBeans);
        }
    }

    public void lock(final Object obj) throws OrbException {
        myIGenericNatSession.lock(obj);
    }

    public void unlock(final Object obj) throws OrbException {
        myIGenericNatSession.unlock(obj);
    }

    public boolean isOrbObjectInCache(final Class<?> orbClass, final Object id) {
        return myIGenericNatSession.isOrbObjectInCache(orbClass, id);
    }

    public Collection<Object> listOrbObjectInCache() {
        return new ArrayList<Object>();
    }

    public void removeOrbObjectInCache(final Class<?> orbClass, final Object id) {
        myIGenericNatSession.removeOrbObjFromCache(orbClass, id);
    }

    /**
     * Forwarded only for EJB3 and JPA sessions; for every other type the id is ignored.
     */
    public void setUserSessionId(final String id) {
        if (isEjb3Session())
            ((NatEjb3Session) myIGenericNatSession).setUserSessionId(id);
    }

    public void removeUserSessionId(final String id) {
        if (isEjb3Session())
            ((NatEjb3Session) myIGenericNatSession).removeUserSessionId(id);
    }

    /**
     * Sessions of any other type report true without asking the backend.
     */
    public boolean isEntityManaged(final Object entity) {
        if (isEjb3Session())
            return ((NatEjb3Session) myIGenericNatSession).isEntityManaged(entity);

        return true;
    }

    /**
     * EJB3 and JPA name the same backend.
     */
    private boolean isEjb3Session() {
        return EnumSessionType.EJB3.equalsIgnoreCase(typeOfSession) || EnumSessionType.JPA.equalsIgnoreCase(typeOfSession);
    }

    /**
     * The flag is passed straight to the backend's addOrderByClause; this class does not read it.
     */
    public String addOrderBy(final boolean isEjb3Query, final String orderBy, final String myNatQuery) {
        return myIGenericNatSession.addOrderByClause(isEjb3Query, orderBy, myNatQuery);
    }

    public <T> NatOrbQuery<T> createQuery(final NatOrbQuery<T> natOrbQuery) {
        return myIGenericNatSession.createQuery(natOrbQuery);
    }

    public boolean isLoaded(final Object entity, final String attributeName) throws OrbException {
        return myIGenericNatSession.isLoaded(entity, attributeName);
    }

    public boolean isLoaded(final Object entity) throws OrbException {
        return myIGenericNatSession.isLoaded(entity);
    }

    public boolean isOpen() {
        return myIGenericNatSession.isOpen();
    }
}
