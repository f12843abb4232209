/*
 * Adapts one Hibernate Session to the IGenericNatSession interface, wrapping each Hibernate
 * failure in most methods as an OrbException built from an EnumLogTrace message plus Hibernate's
 * own message. The session comes from one of three places: a SessionFactory passed in, a factory
 * built from a DataSource and annotated classes, or a factory built from a named
 * ParamSessionsConfig and cached in a class-wide map keyed by that name. Query methods build HQL
 * text from the entity's short class name plus optional joins, where, order-by or group-by text,
 * then either run it at once or wrap the Hibernate Query in a NatOrbQuery for the caller to run.
 * Stored-procedure calls reach the session's JDBC connection through Session.doWork. The static
 * helpers contains and connection work on the session that NatOrbUtil.getSession returns, not on
 * an instance of this class.
 */
package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;
import fr.brinelix.natorb.utils.NatOrbUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.EntityKey;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.jdbc.Work;

public class NatHibernateSession implements IGenericNatSession {

	private static final Log logger = LogFactory.getLog(NatHibernateSession.class);
	
	// Inner class used to extract JDBC Connection 
	private static class JDBCConnectionWrapper {

		/**
		 * Holds the connection handed to a Work callback; an anonymous class can only capture
		 * final locals, so it cannot assign a plain local Connection and uses this holder instead.
		 */
		private Connection c;

		public Connection getConnection() {
			return c;
		}

		public void setConnection(Connection c) {
			this.c = c;
		}
	}

	/**
	 * Used only by createSessionFactory, where configure loads the config DOM into this
	 * per-instance object before the factory is built from it.
	 */
	private Configuration myHibernateAnnotationConfig = new Configuration();
	/**
	 * Stays null when the SessionFactory constructor gets null; isOpen then reports false and
	 * close skips it.
	 */
	private Session myHibernateSession;
	/**
	 * Entries are added only inside the class lock in createSessionFactory. clearFactorys closes
	 * every entry and then empties the map, under the same lock. The map itself may be read
	 * without the lock.
	 */
	private static Map<String, SessionFactory> sessionFactories = Collections.synchronizedMap(new HashMap<String, SessionFactory>());

	
	/* 
	 * Constructors
	*/

	/**
	 * Constructor with access parameters spec
	 * @param myParam
	 * @throws OrbException
	 */
	public NatHibernateSession(ParamSessionsConfig myParam) throws OrbException {
		// Finds or builds the factory for the configured name and opens this instance's own
		// session from it.
		this.init(myParam);
	}
	
	/**
	 * Constructor with session factory spec
	 * @param sf
	 * @throws OrbException
	 */
	public NatHibernateSession(SessionFactory sf) throws OrbException {
		// A null factory leaves the session unset instead of failing.
		if (sf == null) return;
		myHibernateSession = sf.openSession();		
	}

	/**
	 * Constructor with datasource spec
	 * @param datasource
	 * @param hibernateProperties
	 * @param classList
	 */
	public NatHibernateSession(DataSource datasource,
			Properties hibernateProperties, List<Class<?>> classList) {
		// Built as NatOrbHibernateSessionProvider builds its factory: the properties, each class
		// as an annotated class, and the DataSource object as the connection provider's source.
		Configuration configuration = new Configuration();
		configuration.setProperties(hibernateProperties);
		for (Class<?> cls : classList) {
			configuration.addAnnotatedClass(cls);
		}
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder().applySettings(configuration.getProperties())
				.applySetting("hibernate.connection.datasource", datasource).build();
		// This factory is not put into sessionFactories, so it is neither shared with other
		// instances nor closed by clearFactorys.
		myHibernateSession = configuration.buildSessionFactory(registry).openSession();
	}

	
	
	/**
	 * Factory
	 * @param config
	 * @return
	 * @throws OrbException
	 */
	private SessionFactory createSessionFactory(ParamSessionsConfig config) throws OrbException {
		SessionFactory sf;
		
		// begin synchronized bloc
		synchronized(NatHibernateSession.class) {
		
		// The map is checked again under the class lock. Another thread may have built this
		// factory after init's unlocked lookup, and this check keeps a second factory from being
		// built for the same name. A closed factory is built again.
		sf = sessionFactories.get(config.getNameOfSession());
		if (sf != null && !sf.isClosed())  
			return sf;
		
		try {
			sf = myHibernateAnnotationConfig.configure(config.getConfigDom()).buildSessionFactory();
			// Storing under the session name replaces a closed factory left in the map for that
			// name.
			sessionFactories.put(config.getNameOfSession(), sf);
		} catch (HibernateException e) {			
			// Only HibernateException is wrapped, and the class lock is released as the exception
			// leaves the synchronized block.
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorCreateSessionFactory,e);
		}
	
		return sf;

		} //end synchronized bloc
	}

	/**
	 * session creator
	 * @param myParam
	 * @throws OrbException
	 */
	private void init(ParamSessionsConfig myParam) throws OrbException {
		
		try {		
			// reuse the session factory if it exist
			SessionFactory sf = sessionFactories.get(myParam.getNameOfSession());
			
			// Fast path: an open factory found here is used without taking the class lock; only a
			// miss or a closed factory goes to createSessionFactory.
			if (sf == null || sf.isClosed()) {
				sf = createSessionFactory(myParam);
			}
			// Each instance opens its own Session, while all instances built with the same session
			// name share one factory.
			myHibernateSession = sf.openSession();
								
		} catch (HibernateException ex) {
			// The message is the enum constant's text followed by Hibernate's message, and the
			// HibernateException is kept as the cause.
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorCreateSession + ex.getMessage(), ex);
		}

	}

	/**
	 * Create the HQL query
	 */
	public String createHqlQuery(Class orbClass, String whereClause,
			String orderBy) {
		// An empty joins string adds no join text, so the result is the plain from/where/order-by
		// form.
		return createHqlQuery(orbClass, whereClause, orderBy, "");
	}

	public NatTransaction beginTransaction() throws OrbException {
		// The wrapper is created for HIBERNATE and its myIGenericNatTransaction is cast to
		// NatHibernateTransaction below; if it held another implementation, the ClassCastException
		// would not be caught by the HibernateException handler.
		NatTransaction myNatTransaction = new NatTransaction(EnumSessionType.HIBERNATE);
		try {

			// The Hibernate transaction is begun before it is stored, so a failing begin raises
			// OrbException and no NatTransaction is returned.
			Transaction myTrueHibernateTransaction = myHibernateSession
					.beginTransaction();
			NatHibernateTransaction myNatHibernateTransaction = ((NatHibernateTransaction) myNatTransaction
					.myIGenericNatTransaction);
			myNatHibernateTransaction
					.setMyTrueHibernateTransaction(myTrueHibernateTransaction);

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorCreateTransaction + ex.getMessage(),
					ex);
		}
		return myNatTransaction;
	}

	public NatOrbQuery createOrbQuery(Class orbClass, String whereClause)
			throws OrbException {
		// An empty orderBy makes createHqlQuery leave out the order-by part.
		return createOrbQuery(orbClass, whereClause, "");
	}

	public NatOrbQuery createOrbQuery(Class orbClass, String whereClause,
			String orderBy) throws OrbException {

		String query = createHqlQuery(orbClass, whereClause, orderBy);

		logger.debug( EnumLogTrace.LogCreateQuery + query);

		NatOrbQuery myNatQuery = new NatOrbQuery(EnumSessionType.HIBERNATE);

		try {
			// createQuery only parses the HQL; nothing reaches the database until the caller runs
			// the NatOrbQuery.
			Query myTrueNatHibernateQuery = myHibernateSession.createQuery(query);
			myNatQuery.setMyTrueQuery(myTrueNatHibernateQuery);

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
		return myNatQuery;
	}

	public void delete(Object orbObject) throws OrbException {
		logger.info(
				EnumLogTrace.LogDeleteElement + orbObject.getClass().getSimpleName());

		try {
			// Deletion is scheduled in the session; the SQL DELETE is issued at flush or commit.
			myHibernateSession.delete(orbObject);
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorDeleteTransaction + ex.getMessage(), ex);
		}
	}

	public NatOrbQuery getNamedQuery(String namedQuery) throws OrbException {
		logger.debug( EnumLogTrace.LogCeateNamedQuery + namedQuery);
		NatOrbQuery myNatQuery = new NatOrbQuery(EnumSessionType.HIBERNATE);
		try {
			// The name must match a named query in the factory's mappings; an unknown name raises
			// a HibernateException, which becomes an OrbException here.
			Query myTrueNatHibernateQuery = myHibernateSession.getNamedQuery(namedQuery);
			myNatQuery.setMyTrueQuery(myTrueNatHibernateQuery);
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
		return myNatQuery;
	}

	public Collection executeOrbQuery(Class orbClass, String whereClause,
			String orderBy) throws OrbException {

		String myNatQuery = createHqlQuery(orbClass, whereClause, orderBy);

		logger.info(EnumLogTrace.LogExecuteQuery + myNatQuery);

		try {
			// Unlike createOrbQuery, the query runs at once and every matching row is returned in
			// the list Hibernate builds.
			return myHibernateSession.createQuery(myNatQuery).list();
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorExecuteQuery + ex.getMessage(), ex);
		}
	}

	public Collection executeNqlStatment(Class orbClass, String sqlQuery)
			throws OrbException {

		try {
			logger.info(EnumLogTrace.LogExecuteQuery + sqlQuery);

			// The text is run as HQL exactly as given, with no from-clause built from a class.
			return myHibernateSession.createQuery(sqlQuery).list();
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorExecuteQuery + ex.getMessage(), ex);
		}
	}

	public Object getOrbObject(Class orbClass, Object id) throws OrbException {

		logger.info(
				EnumLogTrace.LogSearchObject + orbClass.toString() + ":" + "id =" + id.toString());
		try {
			// get returns null when no row has this id, and returns the instance already held by
			// the session when there is one. The id must be Serializable for the cast to succeed.
			return myHibernateSession.get(orbClass, (Serializable) id);
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorSearchObject + ex.getMessage(), ex);
		}
	}

	public void insert(Object orbObject) throws OrbException {
		logger.info(
				EnumLogTrace.LogInsertElement + orbObject.getClass().getSimpleName());
		try {
			// save assigns the identifier and makes the object persistent; depending on the id
			// generator, the INSERT may wait until flush.
			myHibernateSession.save(orbObject);
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorInsertTransaction + ex.getMessage(), ex);
		}

	}

	public void update(Object orbObject) throws OrbException {
		logger.info(
				EnumLogTrace.LogUpdateElement + orbObject.getClass().getSimpleName());
		try {
			// update attaches a detached object; if the session already holds another instance
			// with the same id, Hibernate raises an exception, and the message built below then
			// ends with the object's toString.
			myHibernateSession.update(orbObject);
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorUpdateTransaction + ex.getMessage() + ":"
							+ orbObject.toString(), ex);
		}

	}

	public void close() throws OrbException {
		try {
			// Closing an already closed session, or none, does nothing, so close may be called
			// more than once.
			if (isOpen()) {
				myHibernateSession.close();
			}
		} catch (HibernateException ex) {
			// The failure is both logged and thrown, so it is recorded even when the caller does
			// not log it.
			logger.error(
					EnumLogTrace.LogErrorCloseSession + ex.getMessage(), ex);
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorCloseSession + ex.getMessage(), ex);
		}
	}

	public Collection executeOrbQuery(Class orbClass, String whereClause)
			throws OrbException {
		return executeOrbQuery(orbClass, whereClause, "");
	}

	public Collection executeOrbQuery(Class orbClass) throws OrbException {
		// Empty where and order-by strings give the query for every row of the class, such as
		// "From Person as Person".
		return executeOrbQuery(orbClass, "", "");
	}

	/**
	 * create HQL Query
	 * @param orbClass
	 * @param whereClause
	 * @param orderBy
	 * @param joins
	 * @return
	 */
	public String createHqlQuery(Class orbClass, String whereClause,
			String orderBy, String joins) {
		// The alias equals the short class name, so where and order-by text can qualify properties
		// with it. For Person with where "Person.age > 30" and orderBy "Person.name" the result is
		// "From Person as Person where Person.age > 30 order By Person.name".
		String myNatQuery = "From " + ClassUtils.getShortClassName(orbClass)
				+ " as " + ClassUtils.getShortClassName(orbClass);

		// A null and an empty string both skip a part, so callers may pass either. Joins are
		// appended before where so they follow the aliased entity; HQL keywords ignore case, which
		// is why "order By" parses.
		if (joins != null && !joins.equals("")) {
			myNatQuery = myNatQuery + NatQL.getHqlJoins(joins);
		}
		if (whereClause != null && !whereClause.equals("")) {
			myNatQuery = myNatQuery + " where " + whereClause;
		}
		if (orderBy != null && !orderBy.equals("")) {
			myNatQuery = myNatQuery + " order By " + orderBy;
		}
		return myNatQuery;
	}

	public NatOrbQuery createOrbQuery(Class orbClass, String whereClause,
			String orderBy, String joins) throws OrbException {

		String query = createHqlQuery(orbClass, whereClause, orderBy, joins);

		logger.debug(EnumLogTrace.LogCreateQuery + query);

		NatOrbQuery myNatQuery = new NatOrbQuery(EnumSessionType.HIBERNATE);

		try {
			Query myTrueNatHibernateQuery = myHibernateSession.createQuery(query);
			// Same flow as the three-argument createOrbQuery, but the HQL also carries the join
			// text.
			myNatQuery.setMyTrueQuery(myTrueNatHibernateQuery);

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
		return myNatQuery;
	}

	public Collection executeOrbQuery(Class orbClass, String whereClause,
			String orderBy, String joins) throws OrbException {

		String myNatQuery = createHqlQuery(orbClass, whereClause, orderBy, joins);

		logger.info(EnumLogTrace.LogExecuteQuery + myNatQuery);

		try {
			// Runs the joined query at once and returns all rows.
			return myHibernateSession.createQuery(myNatQuery).list();
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorExecuteQuery + ex.getMessage(), ex);
		}
	}

	public int executeSqlCall(String sqlCall) throws OrbException {
		try {
			// The text goes to the database as native SQL, not HQL; executeUpdate returns the row
			// count the driver reports.
			SQLQuery query = myHibernateSession.createSQLQuery(sqlCall);
			return query.executeUpdate();
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorExecuteQuery + ex.getMessage(), ex);
		}
	}

	private String createHqlCountQuery(Class orbClass, String whereClause) {

		// For Person with where "Person.age > 30" this builds "select count (*) From Person Person
		// where Person.age > 30"; the alias is again the short class name, and no join or order-by
		// part is added.
		String queryString = "select count (*) From "
				+ ClassUtils.getShortClassName(orbClass);
		queryString = queryString + " " + ClassUtils.getShortClassName(orbClass);
		if (whereClause != null && !whereClause.equals("")) {
			queryString = queryString + " where " + whereClause;
		}
		return queryString;
	}

	public int getCount(Class orbClass) throws OrbException {
		return getCount(orbClass, "");
	}

	public int getCount(Class orbClass, String whereClause) throws OrbException {
		Integer count;
		try {
			Object res = myHibernateSession.createQuery(
							createHqlCountQuery(orbClass, whereClause)).uniqueResult();
			// Going through toString accepts whatever numeric type Hibernate returns for count(*),
			// such as Long; a count above Integer.MAX_VALUE makes valueOf throw
			// NumberFormatException, which the HibernateException handler does not catch.
			count = Integer.valueOf(res.toString());

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorGetCount + ex.getMessage(), ex);
		}

		return count;
	}

	public NatOrbQuery createCountQuery(Class orbClass, String whereClause)
			throws OrbException {

		String queryString = createHqlCountQuery(orbClass, whereClause);

		logger.debug(EnumLogTrace.LogCreateQuery + queryString);

		NatOrbQuery myNatQuery = new NatOrbQuery(EnumSessionType.HIBERNATE);

		try {
			// The count query is only prepared; the caller runs it through the NatOrbQuery.
			Query myTrueNatHibernateQuery = myHibernateSession.createQuery(queryString);
			myNatQuery.setMyTrueQuery(myTrueNatHibernateQuery);

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
		return myNatQuery;
	}

	public Object getOrbObjectId(Object orbObject) throws OrbException {
		logger.info(EnumLogTrace.LogGetOrbObjectId + orbObject.getClass().getSimpleName());

		try {

			// getIdentifier works only for an object associated with this session; a transient or
			// detached object raises a HibernateException, wrapped here.
			return myHibernateSession.getIdentifier(orbObject);
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorGetOrbObjectId + ex.getMessage(), ex);
		}
	}

	private Object reattachOrbObjectOld(Object orbObject) throws OrbException {

		if (orbObject == null)
			return null;

		if (getOrbObjectId(orbObject) == null)
			return orbObject;

		try {

			myHibernateSession.merge(orbObject);

			return orbObject;
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorReattachOrbObject + ex.getMessage(), ex);
		}
	}

	public Object reattachOrbObject(Object orbObject) throws OrbException {
		
		if (orbObject == null)
			return null;

		// The check keeps the object's toString from being built when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Reattach object : "
					+ orbObject.toString());
		}

		try {

			// re-attach to the session and avoid recalling the database
			myHibernateSession.buildLockRequest(LockOptions.NONE).lock(orbObject);

			// If the session already holds a different instance with the same id, the lock call
			// raises an exception, wrapped as OrbException.
			return orbObject;
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorReattachOrbObject + ex.getMessage(), ex);
		}
	}

	public Object detachOrbObject(Object orbObject) throws OrbException {
		if (orbObject == null)
			return null;

		if (logger.isDebugEnabled()) {
			logger.debug("Detach object : "
					+ orbObject.toString());
		}

		try {

			logger.info(EnumLogTrace.LogDetachOrbObject + orbObject.toString());

			// After evict the session no longer tracks the object, so changes made to it
			// afterwards are not flushed.
			myHibernateSession.evict(orbObject);
			return orbObject;
		} catch (HibernateException ex) {

			logger.error(
					"HibernateException when detaching " + ex.getMessage(), ex);
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorDetachOrbObject + ex.getMessage(), ex);
		}
	}

	/**
	 * not implemented
	 * 
	 * @throws OrbException
	 */
	public void update(Class orbClass, String whereClause) throws OrbException {
		// Empty for the moment ...

	}

	/**
	 * not implemented
	 * 
	 * @throws OrbException
	 */
	public void delete(Class orbClass, String whereClause) throws OrbException {
		// Empty for the moment ...

	}

	public void reattachOrbCollection(Collection coll) throws OrbException {
		for (Object bean : coll) {
			// Going through reattachOrbObject means null elements are skipped and the first
			// failure stops the loop, leaving earlier elements attached.
			reattachOrbObject(bean);
		}

	}

	public void detachOrbCollection(Collection coll) {
		for (Object bean : coll) {
			// Elements are evicted directly, with no logging and no wrapping of a
			// HibernateException.
			myHibernateSession.evict(bean);
		}

	}

	public Object getNativeSession() {
		// The static helpers below cast a getNativeSession result to Session.
		return myHibernateSession;
	}

	public NatSPQuery createNatSPQuery(String sqlCall) throws OrbException {

		try {

			// This is the connection the session itself uses; it is not closed here.
			Connection connection = getConnection();

			String callableQuery = NatQL.getCallableQuery(sqlCall);

			// The statement is passed to NatSPQuery and is not closed here. NatSPQuery keeps the
			// "?name" text to find the positions; the driver gets plain "?" marks.
			CallableStatement pCall = connection.prepareCall(callableQuery.replaceAll("\\?\\w+", "?"));

			// For example "{call p(?id, ?name)}" is prepared as "{call p(?, ?)}", while NatSPQuery
			// receives the named text; a lone "?" is left as it is by the replacement.
			return new NatSPQuery(pCall, callableQuery);

		} catch (SQLException ex) {
			// Only SQLException is wrapped here; a HibernateException from doWork inside
			// getConnection propagates unchanged.
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorCreateNatSPQuery + ex.getMessage(), ex);
		}

	}

	// extracts the JDBC connection used by this session
	private Connection getConnection() {
		// doWork runs the callback synchronously with the session's connection, so the holder is
		// filled before getConnection returns.
		final JDBCConnectionWrapper wrapper = new JDBCConnectionWrapper();
		myHibernateSession.doWork(new Work() {
			public void execute(Connection conn) throws SQLException {
				wrapper.setConnection(conn);
			}
		});
		return wrapper.getConnection();
	}

	// extracts the JDBC connection used by the current NatOrb session
	private static Connection getStaticConnection() {
		final JDBCConnectionWrapper wrapper = new JDBCConnectionWrapper();

		// The static form works on the session NatOrbUtil.getSession returns and expects its
		// native object to be a Hibernate Session.
		Session hibSession = (Session) NatOrbUtil.getSession().getNativeSession();
		hibSession.doWork(new Work() {

			public void execute(Connection conn) throws SQLException {
				wrapper.setConnection(conn);
			}
		});
		return wrapper.getConnection();
	}

	private String createHqlAggQuery(String aggFunction, Class orbClass,
			String field, String whereClause, String groupBy)
			throws OrbException {
		String className = ClassUtils.getShortClassName(orbClass);
		// getDeclaredFields returns only fields declared on orbClass itself, so a field inherited
		// from a superclass is not found.
		Field[] fld = orbClass.getDeclaredFields();
		Field myField = null;

		boolean found = false;
		for (int i = 0; i < fld.length; i++) {
			myField = fld[i];
			// The match trims the name and ignores case, but the query below uses field as passed,
			// so the check only confirms that such a field exists.
			if (field.trim().equalsIgnoreCase(myField.getName())) {
				found = true;
				break;
			}
		}
		if (!found) {
			// A missing field fails before any query is built, and the OrbException has no cause
			// attached.
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorFieldNotFound + field + " in Class " + className);
		}
		// For aggFunction "Sum", class Invoice, field "amount" and where "Invoice.status = 'PAID'"
		// this gives "select Sum(Invoice.amount) from Invoice Invoice where Invoice.status =
		// 'PAID'".
		String queryString = "select " + aggFunction + "(" + className + "."
				+ field + ") from " + className + " " + className;

		if (whereClause != null && !whereClause.equals("")) {
			queryString = queryString + " where " + whereClause;
		}

		// Group By comes after where, and with it the query returns one row per group.
		if (groupBy != null && !groupBy.equals("")) {
			queryString = queryString + " group By " + groupBy;
		}
		return queryString;
	}

	private Object getAggregate(String aggFunction, Class orbClass,
			String field, String whereClause, String groupBy)
			throws OrbException {
		try {
			String queryString = createHqlAggQuery(aggFunction, orbClass, field,
					whereClause, groupBy);
			// uniqueResult returns null when there is no row and raises an exception for more than
			// one row, as happens with a groupBy that yields several groups; that exception is
			// wrapped here.
			return myHibernateSession.createQuery(queryString).uniqueResult();
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}

	}

	public NatOrbQuery createAggregateQuery(String aggFunction, Class orbClass,
			String field, String whereClause, String groupBy)
			throws OrbException {

		// Built the same way as for getAggregate, but returned unexecuted so a grouped query can
		// be read as a list.
		String queryString = createHqlAggQuery(aggFunction, orbClass, field,
				whereClause, groupBy);

		logger.debug(EnumLogTrace.LogCreateQuery + queryString);

		NatOrbQuery myNatQuery = new NatOrbQuery(EnumSessionType.HIBERNATE);

		try {
			Query myTrueNatHibernateQuery = myHibernateSession.createQuery(queryString);
			myNatQuery.setMyTrueQuery(myTrueNatHibernateQuery);

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
		return myNatQuery;

	}

	public double getSum(Class orbClass, String field, String whereClause,
			String groupBy) throws OrbException {
		// Number covers the Long, Double or BigDecimal that Hibernate returns for sum, depending
		// on the field's type, and doubleValue turns each into a double.
		Number dSum = (Number) getAggregate("Sum", orbClass, field, whereClause,
				groupBy);
		// The sum of no rows is NULL, returned as 0.
		return dSum == null ? 0 : dSum.doubleValue();
	}

	public double getSum(Class orbClass, String field, String whereClause)
			throws OrbException {
		return getSum(orbClass, field, whereClause, "");
	}

	public double getSum(Class orbClass, String field) throws OrbException {
		// Empty where and group-by strings give the sum over every row of the class.
		return getSum(orbClass, field, "", "");
	}

	public NatOrbQuery createSumQuery(Class orbClass, String field,
			String whereClause, String groupBy) throws OrbException {
		return createAggregateQuery("Sum", orbClass, field, whereClause, groupBy);
	}

	public void lock(Object obj) throws OrbException {
		try {
			// UPGRADE makes Hibernate issue a locking select, such as SELECT ... FOR UPDATE where
			// the dialect supports it; the row lock lasts until the transaction ends.
			myHibernateSession.buildLockRequest(LockOptions.UPGRADE).lock(obj);
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorLock + ex.getMessage(), ex);
		}
	}

	public void unlock(Object obj) throws OrbException {
		try {
			// This is the same NONE lock request as reattachOrbObject; a row lock taken by lock
			// stays until the transaction ends.
			myHibernateSession.buildLockRequest(LockOptions.NONE).lock(obj);
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorUnLock + ex.getMessage(), ex);
		}
	}

	public void saveOrUpdate(Object orbObject) throws OrbException {
		try {
			// Hibernate picks insert or update from the identifier and its unsaved-value mapping.
			myHibernateSession.saveOrUpdate(orbObject);
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorSaveOrUpdateElement + ex.getMessage(), ex);
		}

	}

	public static synchronized void clearFactorys() {

		// Each factory is closed before the map is emptied. The next init for any name then builds
		// a new factory. The class lock keeps createSessionFactory from adding one meanwhile.
		Set<String> keySet = sessionFactories.keySet();
		Iterator<String> it = keySet.iterator();

		while (it.hasNext()) {
			String key = it.next();
			sessionFactories.get(key).close();
		}
		sessionFactories.clear();
	}

	// wraps each scalar row into a one-element array, array rows are kept as is
	private static List<?> listOfScalars2ListOfArrays(List<?> myResult) {
		// Null and empty lists are returned as the same objects.
		if (myResult == null || myResult.size() == 0)
			return myResult;

		// A null first row counts as a scalar row, so [null] becomes [[null]].
		boolean isArray = myResult.get(0) != null && myResult.get(0).getClass().isArray();
		// Only the first row decides the shape: [5, 7] becomes [[5], [7]], while a list whose rows
		// are arrays is returned unchanged.
		if (!isArray) {
			int size = myResult.size();
			List<Object[]> newList = new ArrayList<Object[]>();
			for (int i = 0; i < size; ++i) {
				Object[] objs = new Object[1];
				objs[0] = myResult.get(i);
				newList.add(objs);
			}
			return newList;
		}
		return myResult;
	}

	public List<?> executeORMStatment(String ormQuery, Object[] hosts)
			throws OrbException {

		try {
			logger.info(EnumLogTrace.LogExecuteQuery + ormQuery);
			// Positional parameters are bound from index 0 in array order, so hosts[0] fills the
			// first placeholder; a null hosts array binds nothing.
			Query query = myHibernateSession.createQuery(ormQuery);
			if (hosts != null) {
				for (int i = 0; i < hosts.length; ++i) {
					query.setParameter(i, hosts[i]);
				}
			}
			// Normalizing the rows gives a one-column select the same row shape as a select of
			// several columns.
			return listOfScalars2ListOfArrays(query.list());

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorExecuteQuery + ex.getMessage(), ex);
		}
	}

	public List<?> executeSQLStatment(String sqlQuery, Object[] hosts)
			throws OrbException {
		try {
			logger.info(EnumLogTrace.LogExecuteQuery + sqlQuery);
			// Same binding and row normalization as executeORMStatment, but the text is native
			// SQL.
			SQLQuery query = myHibernateSession.createSQLQuery(sqlQuery);
			if (hosts != null) {
				for (int i = 0; i < hosts.length; ++i) {
					query.setParameter(i, hosts[i]);
				}
			}
			return listOfScalars2ListOfArrays(query.list());

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorExecuteQuery + ex.getMessage(), ex);
		}
	}

	public void refresh(Object orbObject) throws OrbException {
		// A null object is ignored without error.
		if (orbObject == null)
			return;

		try {
			// refresh rereads the row and overwrites the object's state, discarding changes not
			// yet flushed.
			myHibernateSession.refresh(orbObject);

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorRefreshObject + ex.getMessage(), ex);
		}
	}

	public void flush() {
		try {
			// Writes pending inserts, updates and deletes to the database without committing the
			// transaction.
			myHibernateSession.flush();
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorFlushSession + ex.getMessage(), ex);
		}
	}

	public void setFlushMode(int flushMode) {
		// Any value other than ALWAYS, MANUAL and COMMIT falls back to AUTO.
		switch (flushMode) {
		case FLUSH_MODE_ALWAYS: {
			myHibernateSession.setFlushMode(FlushMode.ALWAYS);
			break;
		}
		case FLUSH_MODE_MANUAL: {
			myHibernateSession.setFlushMode(FlushMode.MANUAL);
			break;
		}
		case FLUSH_MODE_COMMIT: {
			myHibernateSession.setFlushMode(FlushMode.COMMIT);
			break;
		}
		default:
			// Any value other than the listed constants also leaves the session in AUTO mode.
			myHibernateSession.setFlushMode(FlushMode.AUTO);
		}
	}

	public Object getOrbObjectRefreshed(Class orbClass, Object id)
			throws OrbException {

		logger.info(
				"Searching element :  (Refreshed) " + orbClass.toString() + ":"
						+ "id =" + id.toString());
		
		Object myObject;
		try {
			myObject =  getOrbObject(orbClass,id);
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorSearchObject + ex.getMessage(), ex);
		}
		
		// get may return an instance the session already held, with older state, and refresh
		// brings it in line with the database. When no row exists, the null from get goes to
		// refresh, which ignores it, and null is returned.
		refresh(myObject);
		return myObject;

	}

	public <T> T getGenericOrbObjectRefreshed(Class<T> orbClass, Object id)
			throws OrbException {
		// The cast matches T because getOrbObject loads an instance of orbClass.
		return (T)getOrbObjectRefreshed(orbClass, id);
	}

	public boolean isOrbObjectInCache(Class<?> orbClass, Object id)
			throws OrbException {
		try {
			// Only the session's persistence context is asked; the database is not read.
			SessionImplementor session = (SessionImplementor) myHibernateSession;
			// The key is built from the id and the persister looked up by the class's full name; a
			// class not mapped as an entity raises a HibernateException, wrapped below.
			EntityKey key = session.generateEntityKey((Serializable) id,
					session.getFactory().getEntityPersister(orbClass.getName()));
			return session.getPersistenceContext().getEntity(key) != null;

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorSearchObject + ex.getMessage(), ex);
		}
	}

	public void removeOrbObjFromCache(Class<?> orbClass, Object id)
			throws OrbException {
		try {
			// load returns the instance the session already holds for this id, or a proxy
			// otherwise; evict then removes that entry from the persistence context.
			Object myObject = myHibernateSession.load(orbClass, (Serializable) id);
			if (myObject == null)
				return;
			myHibernateSession.evict(myObject);
			return;

		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(
					EnumLogTrace.LogErrorSearchObject + ex.getMessage(), ex);
		}

	}


	public NatOrbQuery createOrbNativeQuery(Class orbClass, String whereClause, String orderBy, String joins) {
		logger.warn("createOrbNativeQuery: Not implemented yet");
		return null;
	}

	public static boolean contains(Object bean) {
		// Checks attachment to the session from NatOrbUtil.getSession, which may not be the
		// session of any particular instance.
		Session sessHbm = (Session)NatOrbUtil.getSession().getNativeSession();
		return sessHbm.contains(bean);
	}

	
	public static Connection connection() {
		// Returns the connection of the session from NatOrbUtil.getSession, found through doWork.
		return getStaticConnection();
	}

	

	public NatOrbQuery createNativeCountQuery(Class orbClass, String whereClause) throws OrbException {
		logger.warn("createNativeCountQuery: Not implemented yet");
		return null;
	}

	public String addOrderByClause(boolean isEjb3Query, String orderBy, String myNatQuery) {
		logger.warn("addOrderByClause: Not implemented yet");
		return myNatQuery;
	}

	public NatOrbQuery createQuery(NatOrbQuery natOrbQuery) {
		logger.warn("createQuery(): Not implemented yet");
		return null;
	}
	
	public boolean isLoaded(Object entity, String attributeName){
		logger.warn("isLoaded(Object entity, String attributeName): Not implemented yet");
		return false;
	}
	
	public boolean isLoaded(Object entity){
		logger.warn("isLoaded(Object entity): Not implemented yet");
		return false;
	}
	
	public boolean isOpen() {
		// False both when no session was ever opened and when it has been closed.
		return myHibernateSession!=null?myHibernateSession.isOpen():false; 
	}

}
