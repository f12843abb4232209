package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;
import fr.brinelix.natorb.utils.UtilParse;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.jdo.datastore.JDOConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of NatSession interface for the JDO plugin. Provide methods
 * for creating Query NqlQuery or manipulating orbObject.
 */
class NatJdoSession implements IGenericNatSession {
	/** Logger interface from Commons Logging */
	private final static Log logger = LogFactory.getLog(NatJdoSession.class);

	/**
	 * ************* Internal use **************
	 */
	private static String pmFactoryClass = "xcalia.lido.PersistenceManagerFactory";
	/**
	 * createOrbQuery adds this name and value as a String parameter to every query it builds;
	 * createCountQuery and getNamedQuery do not.
	 */
	private static String lidoHintsParam = "LIDOHINTS";
	private static String lidoHintsValue = "load=dfg";
	/** jdo persistenceManager */
	private PersistenceManager myPersistenceManager = null;
	/**
	 * Construct the object for one session and create its persistence
	 * manager.
	 * 
	 */

	public NatJdoSession(ParamSessionsConfig myParam) throws OrbException {
		init(myParam);
	}

	private void init(ParamSessionsConfig myParam) throws OrbException {
		try {
			// The factory class is written into the Properties object the config returns,
			// replacing any value already set there for that key.
			Properties props = myParam.getProperties();
			props.setProperty("javax.jdo.PersistenceManagerFactoryClass",
					pmFactoryClass);
			// Each session builds its own PersistenceManager, and every operation of this class
			// goes through it.
			myPersistenceManager = JDOHelper
					.getPersistenceManagerFactory(props).getPersistenceManager();

		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorCreateSession + ex.getMessage(), ex);
		}
	}

	/**
	 * @return the transaction associated with this instance
	 */
	public NatTransaction beginTransaction() throws OrbException {
		/**
		 * Create a new NatTransaction for JDO and was associated to the
		 * jdoTransaction
		 */
		NatTransaction myNatTransaction = new NatTransaction(EnumSessionType.JDO);
		// The cast below relies on a NatTransaction built with "JDO" holding a NatJdoTransaction.
		// Any other kind throws ClassCastException, which is not wrapped.
		try {
			/** The current transaction is started */
			Transaction myTrueJdoTransaction = myPersistenceManager
					.currentTransaction();
			// A PersistenceManager has a single current transaction, so begin fails with a
			// JDOException if it is already active, and that surfaces as an OrbException.
			myTrueJdoTransaction.begin();
			/**
			 * Set the true transaction ( not the Generic one ) inside the
			 * (Generic) NatTransaction
			 */
			((NatJdoTransaction) myNatTransaction.myIGenericNatTransaction)
					.setMyTrueJdoTransaction(myTrueJdoTransaction);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorCreateTransaction + ex.getMessage(), ex);
		}
		return myNatTransaction;
	}

	/**
	 * Create an OrbQuery (OQL Query)
	 * 
	 * @param orbClass
	 *            classe that define object to find
	 * @param whereClause
	 *            the OQL query without any Order by clause.
	 * @return a NatQuery
	 */

	public NatOrbQuery createOrbQuery(Class orbClass, String whereClause)
			throws OrbException {
		// An empty order-by string means no ordering is applied.
		return createOrbQuery(orbClass, whereClause, "");
	}

	/**
	 * Create an OrbQuery (OQL Query)
	 * 
	 * @param orbClass
	 *            classe that define object to find
	 * @param whereClause
	 *            the OQL query without any Order by clause..
	 * @param orderBy
	 *            Order by clause for the query.
	 * @return a NatQuery
	 */
	public NatOrbQuery createOrbQuery(Class orbClass, String whereClause,
			String orderBy) throws OrbException {
		/** Transform where clause if we want to use position param ( #param ) */
		whereClause = UtilParse.parseWhereClause(whereClause);
		// This colon-joined string only feeds the debug log. The JDO query is built from the
		// parsed where clause and the extent.
		String query = orbClass.getName() + ":" + whereClause + ":" + orderBy;
		logger.debug(EnumLogTrace.LogCreateQuery + query);
		NatOrbQuery myNatQuery = new NatOrbQuery(EnumSessionType.JDO);

		try {
			/** Create the JDO query */
			Extent extent = myPersistenceManager.getExtent(orbClass, true);
			// true makes the extent include subclasses of orbClass, so their instances match too.
			javax.jdo.Query myTrueNatJdoQuery = myPersistenceManager.newQuery(
					extent, whereClause);
			if (orderBy != null && !orderBy.equals("")) {
				myTrueNatJdoQuery.setOrdering(orderBy);
			}
			myNatQuery.setMyTrueQuery(myTrueNatJdoQuery);

		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
		/** Add the Lido default-fetch-group hint as a query parameter */
		logger.debug(EnumLogTrace.LogAddLidoHints);
		// Callers therefore see one parameter more than the ones they set themselves.
		myNatQuery.setStringParameter(lidoHintsParam, lidoHintsValue);
		return myNatQuery;
	}

	/**
	 * delete an OrbObject
	 * 
	 * @param orbObject
	 */
	public void delete(Object orbObject) throws OrbException {
		/** Debug */
		logger.debug(EnumLogTrace.LogDeleteElement + orbObject.toString());

		// A null orbObject already fails in the log line above, outside the try, so that error is
		// not wrapped.
		try {
			/** Execute the JDO transaction */
			myPersistenceManager.deletePersistent(orbObject);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorDeleteTransaction + ex.getMessage(), ex);
		}
	}

	/**
	 * Retreive the NamedQuery
	 * 
	 * @param nameQuery
	 *            (String)
	 */
	public NatOrbQuery getNamedQuery(String nameQuery) throws OrbException {
		// The argument is used as the text of a "sql" query, not looked up by name, and no
		// LIDOHINTS parameter is added.
		logger.debug(EnumLogTrace.LogCreateQuery + nameQuery);
		NatOrbQuery myNatQuery = new NatOrbQuery(EnumSessionType.JDO);

		try {
			javax.jdo.Query myTrueNatJdoQuery = myPersistenceManager.newQuery(
					javax.jdo.Query.SQL, nameQuery);
			myNatQuery.setMyTrueQuery(myTrueNatJdoQuery);

		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
		return myNatQuery;
	}

	/** Query execution */

	/**
	 * Execute an orb query and return the result
	 * 
	 * @param orbClass
	 *            : the class of orb object to find
	 * @param whereClause
	 *            : a where clause without Order by clause
	 * @return Collection
	 */
	public Collection executeOrbQuery(Class orbClass, String whereClause)
			throws OrbException {
		return executeOrbQuery(orbClass, whereClause, "");
	}

	/**
	 * Execute a orb query and return the result
	 * 
	 * @param orbClass
	 *            : the class of orb object to find
	 * @return Collection
	 */
	public Collection executeOrbQuery(Class orbClass) throws OrbException {
		// An empty where clause and empty ordering select every instance of orbClass, subclasses
		// included.
		return executeOrbQuery(orbClass, "", "");
	}

	/**
	 * Execute an orb query and return the result
	 * 
	 * @param orbClass
	 *            : the class of orb object to find
	 * @param whereClause
	 *            : the where clause
	 * @param orderBy
	 *            : the order by clause
	 * @return Collection
	 */
	public Collection executeOrbQuery(Class orbClass, String whereClause,
			String orderBy) throws OrbException {

		// Each call builds a fresh query, so no parameter can be set between creation and
		// execution.
		return createOrbQuery(orbClass, whereClause, orderBy).execute();
	}

	/**
	 * Execute a sql query and return the result
	 * 
	 * @param orbClass
	 *            : the class of orb object to find
	 * @param sqlQuery
	 *            : a sql query
	 * @return return a Collection
	 */

	public Collection executeNqlStatment(Class orbClass, String sqlQuery)
			throws OrbException {
		try {
			logger.debug("Execute query : :" + sqlQuery);
			javax.jdo.Query query = myPersistenceManager.newQuery(javax.jdo.Query.SQL,
					sqlQuery);
			query.setClass(orbClass);
			return (Collection) query
					.execute();
		} catch (JDOException ex) {
			// Every JDOException gives this same fixed message; the cause is kept only as the
			// wrapped exception.
			throw new OrbException(
					"Error in NatQuery Execution"
							+ " not Implemented in this version of JDO", ex);
		}
	}

	/** Orb Object Methods */

	/**
	 * Find an OrbObject
	 * 
	 * @param orbClass
	 * @param id
	 * 
	 * @return OrbObject
	 */

	public Object getOrbObject(Class orbClass, Object id) throws OrbException {
		// A null orbClass or id throws NullPointerException here, before the try, so it is not
		// wrapped.
		logger.debug(EnumLogTrace.LogSearchObject + orbClass.toString() + ":id=" + id.toString());
		// The id is passed in its toString form, so an Integer 42 becomes "42", and the object-id
		// class has to accept that text.
		try {
			/** Get JDO object form factory */
			Object oid = myPersistenceManager.newObjectIdInstance(orbClass, id
					.toString());
			// true asks JDO to validate that the object exists in the datastore.
			return myPersistenceManager.getObjectById(oid, true);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorSearchObject + ex.getMessage(), ex);
		}
	}

	/**
	 * Insert an OrbObject Orb Object
	 * 
	 * @param orbObject
	 */
	public void insert(Object orbObject) throws OrbException {
		/** Debug */
		logger.debug(EnumLogTrace.LogInsertElement + orbObject.toString());

		// insert, update and saveOrUpdate all call makePersistent, so they behave alike. A null
		// argument fails in the log line before the try.
		try {
			/** execute jdo transaction */
			myPersistenceManager.makePersistent(orbObject);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorInsertTransaction + ex.getMessage(), ex);
		}
	}

	/**
	 * Update an OrbObject Orb Object
	 * 
	 * @param orbObject
	 */
	public void update(Object orbObject) throws OrbException {
		/** Debug */
		logger.debug(EnumLogTrace.LogUpdateElement + orbObject.toString());

		try {
			/** execute jdo transaction */
			myPersistenceManager.makePersistent(orbObject);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorUpdateTransaction + ex.getMessage(), ex);
		}
	}

	/** Session Methods */

	/**
	 * Close the current session.
	 */
	public void close() throws OrbException {
		try {
			myPersistenceManager.close();
		} catch (JDOException ex) {
			// The failure is both logged at debug level and rethrown as OrbException.
			logger.debug(EnumLogTrace.LogErrorCloseSession + " : " + ex.getMessage());
			throw new OrbException(
					EnumLogTrace.LogErrorCloseSession + ex.getMessage(), ex);
		}
	}

	// * Various Methods *//

	/**
	 * @param sqlCall
	 *            SQL statement executed on the native connection
	 * @return 1
	 */
	public int executeSqlCall(String sqlCall) throws OrbException {
		// The native connection is cast to java.sql.Connection; another type gives
		// ClassCastException, which is not wrapped.
		try {
			logger.debug("sql call " + sqlCall);
			/** Execute jdo sql Query */
			JDOConnection jdoConnection = myPersistenceManager.getDataStoreConnection();
			Connection connection = (Connection) jdoConnection.getNativeConnection();
			try (java.sql.Statement stmt = connection.createStatement()) {
				stmt.execute(sqlCall);
			} catch (SQLException e) {
				throw new OrbException(
						EnumLogTrace.LogErrorSqlCall + e.getMessage(),
						e);
			} finally {
				// The datastore connection is given back, or the manager refuses every later call.
				jdoConnection.close();
			}
		} catch (JDOException e) {
			throw new OrbException(
					EnumLogTrace.LogErrorSqlCall + e.getMessage(), e);
		}

		// Returns 1 whatever the statement did; no update count is read.
		return 1;
	}

	public NatOrbQuery createOrbQuery(Class orbClass, String whereClause,
			String orderBy, String joins) throws OrbException {
		return null;
	}

	public Collection executeOrbQuery(Class orbClass, String whereClause,
			String orderBy, String joins) throws OrbException {
		return null;
	}

	public int getCount(Class orbClass) throws OrbException {
		return getCount(orbClass, "");
	}

	public int getCount(Class orbClass, String whereClause) throws OrbException {
		return 0;
	}

	public NatOrbQuery createCountQuery(Class orbClass, String whereClause)
			throws OrbException {
		// This is built like createOrbQuery, but without ordering and without the LIDOHINTS
		// parameter; no count is computed here.
		whereClause = UtilParse.parseWhereClause(whereClause);
		String query = orbClass.getName() + ":" + whereClause;
		logger.debug(EnumLogTrace.LogCreateQuery + query);
		NatOrbQuery myNatQuery = new NatOrbQuery(EnumSessionType.JDO);

		try {
			/** Create the JDO query */
			Extent extent = myPersistenceManager.getExtent(orbClass, true);
			javax.jdo.Query myTrueNatJdoQuery = myPersistenceManager.newQuery(
					extent, whereClause);

			myNatQuery.setMyTrueQuery(myTrueNatJdoQuery);

		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
		return myNatQuery;
	}

	public NatOrbQuery createNativeCountQuery(Class orbClass, String whereClause)
			throws OrbException {
		logger.warn("createNativeCountQuery: Not implemented yet");

		return null;
	}

	/**
	 * @return the pmFactoryClass
	 */
	public static String getPmFactoryClass() {
		return pmFactoryClass;
	}

	/**
	 * @param pmFactoryClass
	 *            the pmFactoryClass to set
	 */
	public static void setPmFactoryClass(String pmFactoryClass) {
		// The class name is static and shared by all sessions. init reads it only at construction,
		// so a change affects sessions created afterwards, not open ones.
		NatJdoSession.pmFactoryClass = pmFactoryClass;
	}

	public Object getOrbObjectId(Object obj) throws OrbException {
		try {
			// JDO returns null here for an object that is not persistent.
			return myPersistenceManager.getObjectId(obj);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorGetOrbObjectId + ex.getMessage(), ex);
		}

	}

	public Object reattachOrbObject(Object orbObject) throws OrbException {
		try {
			// The returned object is the attached one, so callers continue with it rather than the
			// argument.
			return myPersistenceManager.makePersistent(orbObject);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorReattachOrbObject + ex.getMessage(), ex);
		}
	}

	public Object detachOrbObject(Object orbObject) throws OrbException {
		try {
			return myPersistenceManager.detachCopy(orbObject);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorDetachOrbObject + ex.getMessage(), ex);
		}
	}

	public void update(Class orbClass, String whereClause) throws OrbException {

	}

	public void delete(Class orbClass, String whereClause) throws OrbException {

	}

	public void reattachOrbCollection(Collection coll) throws OrbException {
		try {
			myPersistenceManager.makePersistentAll(coll);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorReattachOrbObject + ex.getMessage(), ex);
		}
	}

	public void detachOrbCollection(Collection coll) throws OrbException {
		try {
			// JDO detaches copies: they take the place of the given objects in the collection.
			Collection detached = myPersistenceManager.detachCopyAll(coll);
			coll.clear();
			coll.addAll(detached);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorDetachOrbObject + ex.getMessage(), ex);
		}
	}

	/**
	 * This is the session's own PersistenceManager, so closing it through this reference ends the
	 * session as well.
	 */
	public Object getNativeSession() {
		return myPersistenceManager;
	}

	public NatSPQuery createNatSPQuery(String sqlCall) throws OrbException {
		return null;
	}

	public double getSum(Class orbClass, String field) throws OrbException {
		return 0;
	}

	public double getSum(Class orbClass, String field, String whereClause)
			throws OrbException {
		return 0;
	}

	public double getSum(Class orbClass, String field, String whereClause,
			String groupBy) throws OrbException {
		return 0;
	}

	public NatOrbQuery createSumQuery(Class orbClass, String field,
			String whereClause, String groupBy) throws OrbException {
		return null;
	}

	public void lock(Object obj) throws OrbException {

	}

	public void unlock(Object obj) throws OrbException {

	}

	public NatOrbQuery createAggregateQuery(String aggFunction, Class orbClass,
			String field, String whereClause, String groupBy)
			throws OrbException {
		return null;
	}

	public void saveOrUpdate(Object orbObject) throws OrbException {
		logger.debug(EnumLogTrace.LogSaveOrUpdateElement + orbObject.toString());
		try {
			/** execute jdo transaction */
			myPersistenceManager.makePersistent(orbObject);
		} catch (JDOException ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorSaveOrUpdateElement + ex.getMessage(),
					ex);
		}
	}

	public List<?> executeORMStatment(String ormQuery, Object[] hosts)
			throws OrbException {
		return null;
	}

	public List<?> executeSQLStatment(String sqlQuery, Object[] hosts)
			throws OrbException {
		return null;
	}

	public void refresh(Object orbObject) throws OrbException {
		// A null object is ignored instead of being passed to JDO.
		if (orbObject == null) {
			return;
		}
		myPersistenceManager.refresh(orbObject);

	}

	public void flush() {

	}

	public void setFlushMode(int flushMode) {

	}

	public Object getOrbObjectRefreshed(Class orbClass, Object id)
			throws OrbException {
		return null;
	}

	public <T> T getGenericOrbObjectRefreshed(Class<T> orbClass, Object id)
			throws OrbException {
		return null;
	}

	public boolean isOrbObjectInCache(Class<?> orbClass, Object id)
			throws OrbException {
		return false;
	}

	public void removeOrbObjFromCache(Class<?> orbClass, Object id)
			throws OrbException {

	}

	public NatOrbQuery createOrbNativeQuery(Class orbClass, String whereClause,
			String orderBy, String joins) {
		logger
				.warn("createOrbNativeQuery: Not implemented yet");
		return null;
	}

	public String addOrderByClause(boolean isEjb3Query, String orderBy,
			String myNatQuery) {
		logger.warn("addOrderByClause: Not implemented yet");
		return myNatQuery;
	}

	public NatOrbQuery createQuery(NatOrbQuery natOrbQuery) {
		logger.warn("createQuery(): Not implemented yet");
		return null;
	}

	public boolean isLoaded(Object entity, String attributeName) {
		logger.warn("isLoaded(Object entity, String attributeName): Not implemented yet");
		return false;
	}

	public boolean isLoaded(Object entity) {
		logger.warn("isLoaded(Object entity): Not implemented yet");
		return false;
	}
	
	public boolean isOpen() {
		// False both when no manager was created and when it has been closed.
		return this.myPersistenceManager!=null ? !this.myPersistenceManager.isClosed() : false;
	}

}// Class
