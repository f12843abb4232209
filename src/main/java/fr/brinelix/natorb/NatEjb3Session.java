/*
 * Adapts the generic session interface to JPA. It resolves an EntityManagerFactory for each
 * database session name, either from JNDI (container-managed) or by creating and caching one, and
 * keeps a current EntityManager that the data methods lock on and delegate to. With the "request"
 * life cycle the EntityManager is created in the constructor and closed by close(). With the
 * "session" life cycle, setUserSessionId must run first to pick or lazily create one from a static
 * table keyed by user session and database session, and removeUserSessionId closes them. Query
 * methods build JPQL from a class plus where, order-by and join fragments; native variants let
 * EclipseLink translate that JPQL to SQL and then rewrite the SQL.
 */
package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;
import fr.brinelix.natorb.utils.NatOrbUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.internal.jpa.EJBQueryImpl;

/**
 * Runtime failures from JPA calls are caught as RuntimeException and rethrown through
 * OrbExceptionManager.createOrbException with a log-trace prefix, so callers get OrbException
 * rather than raw persistence exceptions.
 */
@SuppressWarnings({ "unchecked" })
class NatEjb3Session implements IGenericNatSession {
	// Static variable to cache EntityManagerFactory for RESOURCE_LOCAL (application-managed) persistence units only
	// Container-managed persistence units use the EntityManagerFactory looked up in JNDI under "java:comp/env/" + unit name.
	private static Hashtable<String, EntityManagerFactory> emfMap = new Hashtable<String, EntityManagerFactory>();
	// Hashtable<user session id, Hashtable<database session id, EntityManager>>
	private static Hashtable<String, Hashtable<String, EntityManager>> emMap = new Hashtable<String, Hashtable<String, EntityManager>>();
	// Current EntityManager: created in the constructor for the request life cycle, otherwise null
	// until setUserSessionId selects one; methods that synchronize on it throw
	// NullPointerException while it is null.
	private EntityManager em = null;
	// Factory of the current database session; setUserSessionId can replace it with the one cached
	// for the session name in effect at that time.
	private EntityManagerFactory emf = null;
	// Set only when the factory came from JNDI; setUserSessionId then keeps that factory instead
	// of reading emfMap, which holds none for container-managed units.
	private boolean useContainerManagedEMF = false; // whether to use container-managed entity manager factory 

	private static final int LIFE_CYCLE_REQUEST = 1;
	private static final int LIFE_CYCLE_SESSION = 2;

	// Defaults to the session life cycle; the constructor also falls back to it for any missing or
	// unknown entityManagerLifeCycle value.
	private int emLifeCycle = LIFE_CYCLE_SESSION;

	private static final int AUTOFLUSH_INSERT = 1;
	private static final int AUTOFLUSH_DELETE = 2;
	private static final int AUTOFLUSH_UPDATE = 4;

	// Bit mask tested by flush(int); the default -1 has every bit set, so without an autoFlush
	// property every insert, delete and update is flushed at once.
	private int autoFlush = -1; // 0: no autoflush after insert, delete, update; AUTOFLUSH_INSERT: auto flush after insert, AUTOFLUSH_DELETE: auto flush after delete, AUTOFLUSH_UPDATE: auto flush after update
	
	protected static transient Log log = LogFactory.getLog(NatEjb3Session.class);

	@SuppressWarnings("all")
	public NatEjb3Session(ParamSessionsConfig myParam) {
		InitialContext context = null;
		String unitName = myParam.getProperties().getProperty("persistenceUnitName");
		String sessionName = myParam.getNameOfSession();
		String lifeCycle = myParam.getProperties().getProperty("entityManagerLifeCycle");
		if ("request".equals(lifeCycle)) {
			emLifeCycle = LIFE_CYCLE_REQUEST;
		} else if ("session".equals(lifeCycle)) {
			emLifeCycle = LIFE_CYCLE_SESSION;
		} else {
			log.error("invalid EntityManager life cycle requested: \"" + lifeCycle + "\", using \"session\" life cycle");
			lifeCycle = "session";
			emLifeCycle = LIFE_CYCLE_SESSION;
		}
		// The property is matched by substring after lower-casing: "Insert, Update" gives 1 | 4 =
		// 5, so inserts and updates flush but deletes (2) do not; an empty value or any text
		// containing "all" sets every bit, and text with none of the words, such as "none", leaves
		// 0.
		String flushKind = myParam.getProperties().getProperty("autoFlush");
		if (flushKind != null) {
			autoFlush = 0;
			flushKind = flushKind.toLowerCase();
			if (flushKind.indexOf("insert") >= 0) {
				autoFlush |= AUTOFLUSH_INSERT;
			}
			if (flushKind.indexOf("delete") >= 0) {
				autoFlush |= AUTOFLUSH_DELETE;
			}
			if (flushKind.indexOf("update") >= 0) {
				autoFlush |= AUTOFLUSH_UPDATE;
			}
			if (flushKind.indexOf("all") >= 0 || "".equals(flushKind)) {
				autoFlush |= -1;
			}
		}
		// Unlocked first read, then a second read under the class lock, so two sessions created
		// together for the same name build only one application-managed factory.
		emf = emfMap.get(sessionName); // Map of entity manager factories for application-managed persistence units
		if (emf == null) {
			synchronized (NatEjb3Session.class) {
				if ((emf = emfMap.get(sessionName)) == null) {
					try {
						// A NamingException here just leaves context null, which selects the
						// application-managed path below.
						context = new InitialContext();
					} catch (NamingException e) {
					}
					// A factory found in JNDI is not stored in emfMap, so each new instance for
					// that session name repeats the lookup.
					if (context != null && (emf = getContainerManagedEntityManagerFactory(context, unitName)) != null) { // container-managed entity manager factory
						useContainerManagedEMF = true;
						log.info("using \"container managed\" entity manager factory for unit " + unitName + ", using \"" + lifeCycle + "\" life cycle");
					} else { // local entity manager factory
						// The factory is cached under the session name, not the unit name, so two
						// session names sharing one unit get separate factories.
						emf = Persistence.createEntityManagerFactory(unitName);
						emfMap.put(sessionName, emf);
						log.info("created \"application managed\" entity manager factory for unit " + unitName + ", using \"" + lifeCycle + "\" life cycle");
					}
				}
			}
		}
		// Only the request life cycle owns an EntityManager from the start; the session life cycle
		// leaves em null until setUserSessionId.
		if (emLifeCycle == LIFE_CYCLE_REQUEST) {
			em = emf.createEntityManager();
		}
	}

	// Any NamingException, including a missing entry, gives null, which the caller treats as "not
	// container-managed".
	private static EntityManagerFactory getContainerManagedEntityManagerFactory(InitialContext context, String unitName) {
		try {
			return (EntityManagerFactory) context.lookup("java:comp/env/" + unitName);
		} catch (NamingException ex) {
			return null;
		}

	}

	// Chooses the transaction kind from the environment: if JNDI provides
	// java:comp/UserTransaction, a JTA transaction is begun and the current EntityManager joins
	// it; otherwise the EntityManager's own resource-local transaction is begun. The cast expects
	// a NatTransaction built for EnumSessionType.EJB3 to hold a NatEjb3Transaction, which then
	// stores the started transaction for commit or rollback.
	public NatTransaction beginTransaction() throws OrbException {
		NatTransaction myNatTransaction = new NatTransaction(EnumSessionType.EJB3);
		NatEjb3Transaction myNatEjb3Transaction = (NatEjb3Transaction) myNatTransaction.myIGenericNatTransaction;
		InitialContext context = null;
		Object transac = null;
		try {
			context = new InitialContext();
		} catch (NamingException e) {
		}
		if (context != null && (transac = getUserTransaction(context)) != null) { // JTA transaction
			log.info("begining JTA transaction");
			UserTransaction userTransac = (UserTransaction) transac;
			try {
				userTransac.begin();
			} catch (NotSupportedException ex) {
				throw OrbExceptionManager.createOrbException(EnumLogTrace.LogBeginTransaction + ex.getMessage(), ex);
			} catch (SystemException ex) {
				throw OrbExceptionManager.createOrbException(EnumLogTrace.LogBeginTransaction + ex.getMessage(), ex);
			}
			synchronized (em) {
				// joinTransaction must come after begin, because an EntityManager can only join a
				// JTA transaction that is already active.
				em.joinTransaction();
			}
			myNatEjb3Transaction.setMyTrueEjb3Transaction(userTransac);
		} else { // resource-local transaction
			EntityTransaction entityTransac;
			synchronized (em) {
				entityTransac = em.getTransaction();
			}
			log.info("begining RESOURCE_LOCAL transaction into :" + NatOrbUtil.getCurrentSessionName());
			entityTransac.begin();
			myNatEjb3Transaction.setMyTrueEjb3Transaction(entityTransac);
		}
		return myNatTransaction;
	}

	private static UserTransaction getUserTransaction(InitialContext context) {
		try {
			return (UserTransaction) context.lookup("java:comp/UserTransaction");
		} catch (NamingException ex) {
			return null;
		}
	}

	// Only the request life cycle closes its EntityManager here; session-scoped managers stay open
	// in emMap until removeUserSessionId.
	public void close() {
		if (emLifeCycle == LIFE_CYCLE_REQUEST) {
			try {
				if (em != null) {
					em.close();
				}
				// Nulling em afterwards makes isOpen report false and prevents a second close on
				// the same manager.
				em = null;
			} catch (RuntimeException ex) {
				log.error(EnumLogTrace.LogErrorCloseSession + ex.getMessage(), ex);
				throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorCloseSession + ex.getMessage(), ex);
			}
		}
	}

	public void clear() {
		if (em != null) {
			em.clear();
		}
	}

	// For class Person the alias is Persan and the base string is "SELECT  count(Persan)  FROM
	// Person Persan", which is then finalized with no order-by and no joins.
	private String buildCountQueryString(boolean isEjb3Query, Class orbClass, String whereClause) {
		String className = ClassUtils.getShortClassName(orbClass);
		String aliasName = getAliasName(className);
		String queryString = new StringBuilder().append("SELECT  count(").append(aliasName).append(") ").append(" FROM ").append(className).append(" ").append(aliasName).toString();
		return finalizeQueryStrings(isEjb3Query, orbClass, whereClause, "", "", queryString);
	}

	// The class is still passed to buildCountQueryString because the native path needs it to
	// translate JPQL; it is dropped only when creating the native query, so the count comes back
	// as a plain scalar instead of being mapped to the entity.
	private NatOrbQuery internalCreateCountQuery(Class orbClass, String whereClause, boolean isEjb3Query) {
		String queryString = buildCountQueryString(isEjb3Query, orbClass, whereClause);
		log.debug(EnumLogTrace.LogCreateQuery + queryString);
		if (!isEjb3Query) {
			orbClass = null;
		}
		try {
			Query query = createJPAQuery(isEjb3Query, queryString, orbClass);
			NatOrbQuery myNatQuery = new NatOrbQuery<Object>(EnumSessionType.EJB3);
			myNatQuery.setMyTrueQuery(query);
			return myNatQuery;
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
	}

	public NatOrbQuery createCountQuery(Class orbClass, String whereClause) throws OrbException {
		return internalCreateCountQuery(orbClass, whereClause, true);
	}

	public NatOrbQuery createNativeCountQuery(Class orbClass, String whereClause) throws OrbException {
		return internalCreateCountQuery(orbClass, whereClause, false);
	}

	public NatSPQuery createNatSPQuery(String sqlCall) throws OrbException {
		return null;
	}

	public NatOrbQuery createOrbQuery(Class orbClass, String whereClause) throws OrbException {
		return createOrbQuery(orbClass, whereClause, "", "");
	}

	// Replaces the first lowercase "o" of the short class name with "a": Person gives Persan,
	// while a name with no lowercase o, such as User, is used as its own alias.
	private static String getAliasName(String className) {
		return className.replaceFirst("o", "a");
	}

	private static String getJPQLWhere(String joins) {
		return getJPQL(joins, " AND ", 1);
	}

	private static String getJPQLFrom(String joins) {
		return getJPQL(joins, ", ", 0);
	}

	// Joins are comma-separated "fromPart:wherePart" tokens; index 0 collects the FROM parts
	// joined by ", ", index 1 the WHERE parts joined by " AND ". For "Address ad:ad.owner =
	// Person,City c:c.id = ad.city" the FROM text is "Address ad, City c" and the WHERE text
	// "ad.owner = Person AND c.id = ad.city". Commas cannot appear inside a part, and a token
	// without ":" makes index 1 throw ArrayIndexOutOfBoundsException.
	private static String getJPQL(String joins, String sep, int index) {
		String jpqlStmt = "";
		StringTokenizer stoken = new StringTokenizer(joins, ",");
		String s = "";
		while (stoken.hasMoreTokens()) {
			jpqlStmt += s + stoken.nextToken().split(":")[index];
			s = sep;
		}
		return jpqlStmt;
	}

	// For class Person this starts from "SELECT Persan FROM Person Persan" and lets
	// finalizeQueryStrings add joins, filters and ordering.
	private String buildQueryString(boolean isEjb3Query, Class orbClass, String whereClause, String orderBy, String joins) {
		String className = ClassUtils.getShortClassName(orbClass);
		String aliasName = getAliasName(className);
		String myNatQuery = "SELECT " + aliasName + " FROM " + className + " " + aliasName;
		return finalizeQueryStrings(isEjb3Query, orbClass, whereClause, orderBy, joins, myNatQuery);
	}

	// Appends joins first. For JPQL it then appends the where clause and order-by, with each
	// whole-word occurrence of the short class name replaced by the alias. For native SQL, the
	// JPQL built so far is compiled by EclipseLink and the generated SQL is rewritten before the
	// raw where clause is added. The order-by is appended last in both cases.
	private String finalizeQueryStrings(boolean isEjb3Query, Class orbClass, String whereClause, String orderBy, String joins, String myNatQuery) {
		String className = ClassUtils.getShortClassName(orbClass);
		String aliasName = getAliasName(className);
		// Only the class name as a whole word is replaced by the query's alias.
		String classWord = "\\b" + className + "\\b";
		if (joins != null && !joins.equals("")) {
			// Join conditions open the WHERE clause, so addWhereClause later chains the caller's
			// filter with AND; with joins "Address ad:ad.owner = Person" the query becomes "SELECT
			// Persan FROM Person Persan, Address ad WHERE ad.owner = Persan".
			myNatQuery += ", " + getJPQLFrom(joins) + " WHERE " + getJPQLWhere(joins).replaceAll(classWord, aliasName);
		}
		if (isEjb3Query) { // This is JPQL query
			// A blank or whitespace-only where clause adds nothing.
			if (whereClause != null && !whereClause.trim().equals("")) {
				myNatQuery = addWhereClause(myNatQuery, whereClause.replaceAll(classWord, aliasName));
			}
			if (orderBy != null) {
				orderBy = orderBy.replaceAll(classWord, aliasName);
			}
		} else { // This is native SQL query
			// Creates a typed JPQL query only to read the SQL string EclipseLink generates for it;
			// the cast requires the EclipseLink JPA implementation.
			Query query = createJPAQuery(true, myNatQuery, orbClass);
			myNatQuery = ((EJBQueryImpl) query).getDatabaseQuery().getSQLString();
			if (myNatQuery.contains("NS_CLASS =") || myNatQuery.contains("NS_CLASS IN")) {
				// Removes the first trailing predicate such as "AND (t0.NS_CLASS = ?)" or "AND
				// (t0.NS_CLASS IN (?, ?))" when only closing parentheses follow it, so "WHERE
				// ((t0.ID = ?) AND (t0.NS_CLASS = ?))" becomes "WHERE ((t0.ID = ?) )".
				String exprWithDiscriminatorToRemove = "AND *\\( *[A-Z_][A-Z0-9_]*+\\.NS_CLASS *+(?:= *+\\?|IN *\\( *\\?(?: *, *\\?)* *\\)) *\\)";
				String expr = "(?<=[) ])(?i)" + exprWithDiscriminatorToRemove + "(?= *\\)+ *$)";
				myNatQuery = Pattern.compile(expr).matcher(myNatQuery).replaceFirst(""); // supprime le discriminator de classe en fin de clause where
			}
			// The projection is the text between the first "SELECT " and the first " FROM "; if it
			// selects DISTINCT on the NS_CLASS column, String.replace swaps every occurrence of
			// that exact text for "*".
			int projectionStart = myNatQuery.indexOf("SELECT ") + "SELECT ".length();
			int projectionEnd = myNatQuery.indexOf(" FROM ");
			String projection = myNatQuery.substring(projectionStart, projectionEnd).trim();
			String projRegEx = "(?i)DISTINCT [A-Z0-9_]+\\.NS_CLASS|(?i)DISTINCT NS_CLASS";
			boolean find = Pattern.compile(projRegEx).matcher(projection).find();
			if (find) {
				myNatQuery = myNatQuery.replace(projection, "*"); // replace a DISTINCT discriminator projection by all columns
			}
			// Queries that use EclipseLink's t0-style table aliases are rewritten to use the bare
			// table names.
			if (myNatQuery.contains(" t0")) {
				myNatQuery = parseAliasInQuery(myNatQuery);
			}
			// Add the "where" clause to the query
			if (whereClause != null && !whereClause.equals("")) {
				// In native SQL the where clause is appended as written, with no
				// class-name-to-alias replacement.
				myNatQuery = addWhereClause(myNatQuery, whereClause);
			}
		}
		// Add the "order by" clause to the query
		if (orderBy != null && !orderBy.equals("")) {
			myNatQuery = addOrderByClause(isEjb3Query, orderBy, myNatQuery);
		}
		return myNatQuery;
	}

	// Detects an existing filter only by the literal " WHERE " with surrounding spaces, such as
	// one added for joins, and then chains the new one with AND.
	private String addWhereClause(String myNatQuery, String whereClause) {
		if (myNatQuery.contains(" WHERE ")) {
			myNatQuery += " AND " + whereClause;
		} else {
			myNatQuery += " WHERE " + whereClause;
		}
		return myNatQuery;
	}

	// Everything from the first " ORDER BY " onward is cut off before the new clause is added, so
	// "SELECT ... ORDER BY a.x" with orderBy "a.y" ends as "SELECT ... ORDER BY a.y"; an empty
	// orderBy only strips the old ordering.
	public String addOrderByClause(boolean isEjb3Query, String orderBy, String myNatQuery) {
		if (myNatQuery.contains(" ORDER BY ")) {
			myNatQuery = myNatQuery.substring(0, myNatQuery.indexOf(" ORDER BY "));
		}
		if (orderBy != null && !orderBy.equals("")) {
			log.debug("Add order by clause : " + orderBy);
			myNatQuery += " ORDER BY " + orderBy;
		}
		return myNatQuery;
	}

	private String parseAliasInQuery(String myNatQuery) {
		/*
		 * Cas simple
		 * SELECT t0.TYPE_VEHICULE FROM TYPE_VEHICULE t0, IMMATRICULATION t1 WHERE ((t1.IMMATRICULATION = ?) AND (t1.REF_IMMAT = t0.REF_IMMATRICULATION))
		 * Résultat :
		 * SELECT TYPE_VEHICULE.TYPE_VEHICULE FROM TYPE_VEHICULE, IMMATRICULATION WHERE ((IMMATRICULATION.IMMATRICULATION = ?) AND (IMMATRICULATION.REF_IMMAT = TYPE_VEHICULE.REF_IMMATRICULATION))
		 * 
		 * Cas moins simple (auto-join)
		 * SELECT t0.IDENTIFICATION, t0.IDENTIFIANT, t0.NAISSANCE, t0.NATIONALITE, t0.NOM, t0.PRENOM, t1.PRENOM, t1.NOM, t1.NATIONALITE, t1.NAISSANCE, t1.IDENTIFIANT, t1.IDENTIFICATION FROM PERSONNE t1, TABLE_COMMUN t0 WHERE (0 = 0) ORDER BY t0.identification
		 * SELECT PERSONNE.IDENTIFICATION, t0.IDENTIFIANT, t0.NAISSANCE, t0.NATIONALITE, t0.NOM, t0.PRENOM, t1.PRENOM, t1.NOM, t1.NATIONALITE, t1.NAISSANCE, t1.IDENTIFIANT, t1.IDENTIFICATION FROM TABLE_COMMUN, PERSONNE WHERE (? = ?) ORDER BY t0.identification
		 * 
		 * Solution: remplacer l'alias par le nom de la table non-aliasée.
		 */
		int indexOf = myNatQuery.indexOf(" WHERE ");
		String fromClauseWhithAlias = "";
		if (indexOf != -1) {
			// The FROM text runs up to " WHERE ", or to the end of the query when there is none.
			fromClauseWhithAlias = myNatQuery.substring(myNatQuery.indexOf(" FROM ") + " FROM ".length(), indexOf);
		} else {
			fromClauseWhithAlias = myNatQuery.substring(myNatQuery.indexOf(" FROM ") + " FROM ".length());
		}
		List<String> tablesToAlias = new ArrayList();
		// Each comma-separated entry is expected to be "TABLE alias" with one space between them,
		// since the alias is read as the second token.
		String[] lstTable = fromClauseWhithAlias.trim().split(",");
		for (String table : lstTable) {
			tablesToAlias.add(table.trim());
		}
		// remplacer t1 par PERSONNE ( remplacer l'alias par la table).
		String fromClauseNoAlias = fromClauseWhithAlias;
		for (String tableToAlias : tablesToAlias) {
			String[] tableAndAlias = tableToAlias.split(" ");
			// Within the FROM text, "alias." becomes "TABLE." and " alias" is removed, leaving
			// bare table names: "PERSONNE t1, TABLE_COMMUN t0" becomes "PERSONNE, TABLE_COMMUN".
			fromClauseNoAlias = fromClauseNoAlias.replaceAll("(?i)"+tableAndAlias[1]+"(?=\\.)", tableAndAlias[0]);
			fromClauseNoAlias = fromClauseNoAlias.replaceAll("(?i) "+tableAndAlias[1],"");
		}
		// assurer que les tables soient uniques.
		Set<String> tableSet = new HashSet<String>();
		// The split runs once on the de-aliased text, which is then rebuilt: the first unique
		// table replaces it, later unique ones follow after ", ", and repeats are dropped, so "T,
		// T" yields "T".
		for (String table : fromClauseNoAlias.split(",")) {
			table = table.trim();
			if (!tableSet.contains(table)) {
				fromClauseNoAlias = (tableSet.isEmpty()?"":(fromClauseNoAlias + ", ")) + table;
				tableSet.add(table);
			}

		}
		// Swaps the de-aliased FROM text into the query, then rewrites each remaining "alias."
		// reference in the select list, WHERE and ORDER BY; the lookbehind keeps t1 from matching
		// inside at1 or x.t1.
		myNatQuery = myNatQuery.replace(fromClauseWhithAlias, fromClauseNoAlias);
		for (String tableToAlias : tablesToAlias) {
			String[] tableAndAlias = tableToAlias.split(" ");
			myNatQuery = myNatQuery.replaceAll("(?<![A-Za-z0-9_.])(?i)" + Pattern.quote(tableAndAlias[1]) + "(?=\\.)", tableAndAlias[0]);
		}
		return myNatQuery;
	}

	public NatOrbQuery createOrbQuery(Class orbClass, String whereClause, String orderBy) throws OrbException {
		return createOrbQuery(orbClass, whereClause, orderBy, "");
	}

	public NatOrbQuery createOrbQuery(Class orbClass, String whereClause, String orderBy, String joins) throws OrbException {
		return internalCreateOrbQuery(true, orbClass, whereClause, orderBy, joins);
	}

	public NatOrbQuery createOrbNativeQuery(Class orbClass, String whereClause, String orderBy, String joins) {
		return internalCreateOrbQuery(false, orbClass, whereClause, orderBy, joins);
	}

	// Only stores the query string, target class and JPQL/native flag; no JPA query exists until
	// createQuery is called with the result.
	private NatOrbQuery internalCreateOrbQuery(boolean isEjb3Query, Class<?> orbClass, String dynWhereClause, String orderBy, String joins) {
		NatOrbQuery myNatQuery = new NatOrbQuery<Object>(EnumSessionType.EJB3);
		String sqlString = buildQueryString(isEjb3Query, orbClass, dynWhereClause, orderBy, joins);
		myNatQuery.setThingClass(orbClass);
		myNatQuery.setIsEjb3Query(isEjb3Query);
		myNatQuery.setQueryString(sqlString);
		return myNatQuery;
	}

	// Turns a NatOrbQuery from createOrbQuery or createOrbNativeQuery into an executable one by
	// attaching the JPA query built from its stored string, class and flag; the same instance is
	// returned.
	public NatOrbQuery createQuery(NatOrbQuery myNatQuery) {
		try {
			Query query = createJPAQuery(myNatQuery.isEjb3Query(), myNatQuery.getQueryString(), myNatQuery.getThingClass());
			myNatQuery.setMyTrueQuery(query);
			return myNatQuery;
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
	}

	// A null class gives an untyped query, where native SQL returns scalars or Object[] rows; a
	// non-null class maps results to that entity. Creation holds the em lock like the other
	// EntityManager calls here.
	private Query createJPAQuery(boolean isEjb3Query, String szQuery, Class<?> orbClass) {
		Query result;
		synchronized (em) {
			if (orbClass != null) {
				if (isEjb3Query) {
					log.debug("Create JPQL query :  (" + orbClass + ") " + szQuery);
					result = em.createQuery(szQuery, orbClass); // JPQL, EJB3
				} else {
					log.debug("Create Native query :  (" + orbClass + ") " + szQuery);
					result = em.createNativeQuery(szQuery, orbClass); // SQL, EJB3
				}
			} else {
				if (isEjb3Query) {
					log.debug(EnumLogTrace.LogCreateQuery + szQuery);
					result = em.createQuery(szQuery); // JPQL, EJB3
				} else {
					log.debug(EnumLogTrace.LogCreateNativeQuery + szQuery);
					result = em.createNativeQuery(szQuery); // SQL, EJB3
				}
			}
		}
		return result;
	}

	public NatOrbQuery createSumQuery(Class orbClass, String field, String whereClause, String groupBy) throws OrbException {
		return null;
	}

	// Removal and the optional flush share one try, so a flush failure is also reported with the
	// delete message.
	public void delete(Object orbObject) throws OrbException {
		try {
			synchronized (em) {
				em.remove(orbObject);
			}
			flush(AUTOFLUSH_DELETE);
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorDeleteTransaction + ex.getMessage(), ex);
		}
	}

	public void delete(Class orbClass, String whereClause) throws OrbException {
	}

	public void detachOrbCollection(Collection coll) throws OrbException {
	}

	// Detaches the entity so later changes to it are not tracked, and returns the same instance.
	public Object detachOrbObject(Object orbObject) throws OrbException {
		log.debug(EnumLogTrace.LogDetachOrbObject + orbObject);
		synchronized (em) {
			em.detach(orbObject);
		}
		return orbObject;
	}

	// Maps rows to orbClass; only query creation holds the em lock, not the execution.
	public Collection executeNqlStatment(Class orbClass, String sqlQuery) throws OrbException {
		try {
			Query query;
			synchronized (em) {
				query = em.createNativeQuery(sqlQuery, orbClass);
			}
			return query.getResultList();
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorExecuteQuery + ex.getMessage(), ex);
		}
	}

	public Collection executeOrbQuery(Class orbClass, String whereClause, String orderBy) throws OrbException {
		return executeOrbQuery(orbClass, whereClause, orderBy, "");
	}

	public Collection executeOrbQuery(Class orbClass) throws OrbException {
		return executeOrbQuery(orbClass, "", "", "");
	}

	public Collection executeOrbQuery(Class orbClass, String whereClause) throws OrbException {
		return executeOrbQuery(orbClass, whereClause, "", "");
	}

	public Collection executeOrbQuery(Class orbClass, String whereClause, String orderBy, String joins) throws OrbException {
		try {
			// Builds the JPQL string, attaches a JPA query through createQuery, then calls
			// setAllParameters and execute on it, in that order.
			NatOrbQuery natQuery = createQuery(internalCreateOrbQuery(true, orbClass, whereClause, orderBy, joins));
			natQuery.setAllParameters();
			return natQuery.execute();
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorExecuteQuery + ex.getMessage(), ex);
		}
	}

	// Returns the executeUpdate row count; JPA requires an active transaction for executeUpdate.
	public int executeSqlCall(String sqlCall) throws OrbException {
		try {
			synchronized (em) {
				return em.createNativeQuery(sqlCall).executeUpdate();
			}
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorExecuteQuery + ex.getMessage(), ex);
		}
	}

	public int getCount(Class orbClass) throws OrbException {
		return getCount(orbClass, "");
	}

	// Builds a JPQL count, runs uniqueResult and narrows the Number to int, so a count above
	// Integer.MAX_VALUE wraps around.
	public int getCount(Class orbClass, String whereClause) throws OrbException {
		try {
			NatOrbQuery query = internalCreateCountQuery(orbClass, whereClause, true);
			return ((Number) query.uniqueResult()).intValue();
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorGetCount + ex.getMessage(), ex);
		}
	}

	// The named query is resolved from the persistence unit's metadata; an unknown name surfaces
	// as a RuntimeException wrapped in OrbException.
	public NatOrbQuery getNamedQuery(String nameQuery) throws OrbException {
		log.debug("Create JPQL query :  Named query : " + nameQuery);
		NatOrbQuery myNatQuery = new NatOrbQuery<Object>(EnumSessionType.EJB3);
		try {
			Query myTrueNatEjb3Query;
			synchronized (em) {
				myTrueNatEjb3Query = em.createNamedQuery(nameQuery);
			}
			myNatQuery.setMyTrueQuery(myTrueNatEjb3Query);
			return myNatQuery;
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorCreateQuery + ex.getMessage(), ex);
		}
	}

	public Object getNativeSession() {
		return em;
	}

	// A null id is logged and gives null without calling em.find; a missing entity also gives
	// null, as EntityManager.find does.
	public Object getOrbObject(Class orbClass, Object id) throws OrbException {
		if (id == null) {
			log.error("This id is NULL");
			return null;
		}
		log.info(EnumLogTrace.LogSearchObject + orbClass.toString() + ":id=" + id.toString());
		try {
			Object found;
			synchronized (em) {
				found = em.find(orbClass, id);
			}

			return found;
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorSearchObject + ex.getMessage(), ex);
		}
	}

	// Reads the identifier through the factory's PersistenceUnitUtil without the em lock, and
	// gives null when no factory is set.
	public Object getOrbObjectId(Object orbObject) throws OrbException {
		if (emf != null) {
			return emf.getPersistenceUnitUtil().getIdentifier(orbObject);
		}
		return null;
	}

	public double getSum(Class orbClass, String field) throws OrbException {
		return 0.0;
	}

	public double getSum(Class orbClass, String field, String whereClause) throws OrbException {
		return 0.0;
	}

	public double getSum(Class orbClass, String field, String whereClause, String groupBy) throws OrbException {
		return 0.0;
	}

	// persist makes the new object managed; the flush afterwards runs only when autoFlush has the
	// insert bit.
	public void insert(Object orbObject) throws OrbException {
		try {
			log.info(EnumLogTrace.LogInsertElement + orbObject.getClass().getSimpleName());
			log.debug("insert Ejb3 Entity into : " + NatOrbUtil.getCurrentSessionName());
			synchronized (em) {
				em.persist(orbObject);
			}
			flush(AUTOFLUSH_INSERT);
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorInsertTransaction + ex.getMessage(), ex);
		}
	}

	// The collection keeps the objects passed in, not the managed copies that merge returns.
	public void reattachOrbCollection(Collection coll) throws OrbException {
		for (Object bean : coll) {
			reattachOrbObject(bean);
		}
	}

	// Returns the managed copy from merge, which is the instance whose later changes the
	// EntityManager tracks.
	public Object reattachOrbObject(Object orbObject) throws OrbException {
		log.info(EnumLogTrace.LogReattachOrbObject + orbObject.toString());
		try {
			log.debug("update Ejb3 Entity into : " + NatOrbUtil.getCurrentSessionName());
			Object merge = null;
			synchronized (em) {
				merge = em.merge(orbObject);
			}
			return merge;
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorReattachOrbObject + ex.getMessage() + ":" + orbObject.toString(), ex);
		}
	}

	// Merges and discards the managed copy, then flushes if autoFlush has the update bit;
	// saveOrUpdate goes through this same path.
	public void update(Object orbObject) throws OrbException {
		log.info(EnumLogTrace.LogUpdateElement + orbObject.getClass().getSimpleName());
		try {
			log.debug("update Ejb3 Entity into : " + NatOrbUtil.getCurrentSessionName());
			synchronized (em) {
				em.merge(orbObject);
			}
			flush(AUTOFLUSH_UPDATE);
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorUpdateTransaction + ex.getMessage() + ":" + orbObject.toString(), ex);
		}
	}

	public void update(Class orbClass, String whereClause) throws OrbException {
	}

	// PESSIMISTIC_WRITE is only allowed by JPA on a managed entity inside an active transaction.
	public void lock(Object obj) throws OrbException {
		try {
			synchronized (em) {
				em.lock(obj, LockModeType.PESSIMISTIC_WRITE);
			}
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorLock + ex.getMessage(), ex);
		}
	}

	public void unlock(Object obj) throws OrbException {
		try {
			synchronized (em) {
				em.lock(obj, null);
			}
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorUnLock + ex.getMessage(), ex);
		}
	}

	public NatOrbQuery createAggregateQuery(String aggFunction, Class orbClass, String field, String whereClause, String groupBy) throws OrbException {
		return null;
	}

	public void saveOrUpdate(Object orbObject) throws OrbException {
		update(orbObject);
	}

	public List<?> executeORMStatment(String ormQuery, Object[] hosts) throws OrbException {
		log.warn("executeORMStatment NOT IMPLEMENTED !");
		return null;
	}

	// hosts are bound as positional parameters starting at 1, so hosts[0] fills ?1 and hosts[1]
	// fills ?2; a null array runs the statement without parameters.
	public List<?> executeSQLStatment(String sqlQuery, Object[] hosts) throws OrbException {
		try {
			Query query;
			synchronized (em) {
				query = em.createNativeQuery(sqlQuery);
			}
			if (hosts != null)
				for (int h = 0; h < hosts.length; h++) {
					query.setParameter(h + 1, hosts[h]);
				}
			return query.getResultList();
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorExecuteQuery + ex.getMessage(), ex);
		}
	}

	// Reloads state from the database, overwriting unflushed changes to the entity; a null object
	// is ignored.
	public void refresh(Object orbObject) throws OrbException {
		if (orbObject == null)
			return;
		try {
			synchronized (em) {
				em.refresh(orbObject);
			}
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorRefreshObject + ex.getMessage(), ex);
		}
	}

	public void flush() {
		try {
			synchronized (em) {
				em.flush();
			}
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorFlushSession + ex.getMessage(), ex);
		}
	}

	// Flushes only when the operation's bit is in autoFlush: with autoFlush 5, a delete (2) gives
	// 5 & 2 = 0 and skips, while an insert (1) gives 1 and flushes. Unlike flush(), failures are
	// not wrapped here.
	public void flush(int operationKind) {
		if ((autoFlush & operationKind) != 0) {
			synchronized (em) {
				em.flush();
			}
		}
	}

	// Any value other than FLUSH_MODE_COMMIT selects AUTO.
	public void setFlushMode(int flushMode) {
		synchronized (em) {
			switch (flushMode) {
			case FLUSH_MODE_COMMIT:
				em.setFlushMode(FlushModeType.COMMIT);
				break;
			default:
				em.setFlushMode(FlushModeType.AUTO);
				break;
			}
		}
	}

	@Override
	public Object getOrbObjectRefreshed(Class orbClass, Object id) throws OrbException {
		return null;
	}

	@Override
	public <T> T getGenericOrbObjectRefreshed(Class<T> orbClass, Object id) throws OrbException {
		return null;
	}

	// Checks the factory's shared second-level cache, not the current EntityManager; without a
	// factory the answer is false.
	@Override
	public boolean isOrbObjectInCache(Class<?> orbClass, Object id) throws OrbException {
		try {
			if (emf == null)
				return false;
			return emf.getCache().contains(orbClass, id);
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorSearchObject + ex.getMessage(), ex);
		}
	}

	// Evicts from the factory's shared second-level cache and does nothing when no factory is set.
	@Override
	public void removeOrbObjFromCache(Class<?> orbClass, Object id) throws OrbException {
		try {
			if (emf != null)
				emf.getCache().evict(orbClass, id);
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorSearchObject + ex.getMessage(), ex);
		}

	}

	// Session life cycle only: selects the EntityManager for this user id and the current database
	// session name, creating it on first use and keeping it in the static emMap for reuse. For id
	// "u1" and session "db1", the first call stores {u1 -> {db1 -> em}} and sets em; a later call
	// under "db2" adds a second entry for u1 and switches em and emf.
	public void setUserSessionId(String id) {
		if (emLifeCycle != LIFE_CYCLE_SESSION)
			return;
		Hashtable<String, EntityManager> emSessionMap = emMap.get(id);
		if (emSessionMap == null) {
			emMap.put(id, emSessionMap = new Hashtable<String, EntityManager>());
		}
		String sessionName = NatOrbUtil.getCurrentSessionName();
		// Container-managed factories are not in emfMap, so the flag keeps the JNDI factory;
		// otherwise the factory cached for the current session name is used.
		EntityManagerFactory emfUser = useContainerManagedEMF ? emf : emfMap.get(sessionName); // container-managed or application-managed entity manager factory
		if (emf != emfUser) {
			emf = emfUser;
			log.debug("selected EntityManagerFactory " + emf + " for database session " + sessionName);
		}
		EntityManager emUser = emSessionMap.get(sessionName);
		if (emUser == null) { // lazy instantiation of per-user, per-persistence-unit session manager
			synchronized (emSessionMap) {
				if ((emUser = emSessionMap.get(sessionName)) == null) { // double-check locking
					if (emf != null) { // should always be true
						emUser = emf.createEntityManager();
						emSessionMap.put(sessionName, emUser);
						log.debug("created EntityManager " + emUser + " for user session " + id + " and database session " + sessionName);
					}
				}
			}
		}
		if (em != emUser) {
			em = emUser;
			log.debug("selected EntityManager " + em + " for user session " + id + " and database session " + sessionName);
		}
	}

	// Closes every EntityManager stored for this user id across all database sessions and drops
	// the entry; em is cleared when it is one of them, so later calls need setUserSessionId again.
	public void removeUserSessionId(String id) {
		if (emLifeCycle != LIFE_CYCLE_SESSION)
			return;
		Hashtable<String, EntityManager> emSessionMap = emMap.get(id);
		if (emSessionMap != null) {
			for (EntityManager emUser : emSessionMap.values()) {
				if (em == emUser) {
					em = null;
				}
				emUser.close();
				log.debug("user session " + id + ": removed EntityManager " + emUser);
			}
			emMap.remove(id);
		}
	}

	// True when the entity belongs to the current EntityManager's persistence context.
	public boolean isEntityManaged(Object entity) {
		try {
			synchronized (em) {
				return em.contains(entity);
			}
		} catch (RuntimeException ex) {
			throw OrbExceptionManager.createOrbException(ex.getMessage(), ex);
		}
	}


	@Override
	public boolean isLoaded(Object entity, String attributeName) {
		// Asks PersistenceUnitUtil whether the attribute is loaded, which does not load it; false
		// when no factory is set.
		if (emf != null) {
			return emf.getPersistenceUnitUtil().isLoaded(entity, attributeName);
		}
		return false;
	}

	@Override
	public boolean isLoaded(Object entity) {
		if (emf != null) {
			return emf.getPersistenceUnitUtil().isLoaded(entity);
		}
		return false;
	}
	
	@Override
	public boolean isOpen(){
		// False when no EntityManager is selected, as before setUserSessionId or after close under
		// the request life cycle.
		return em != null ? em.isOpen() : false;
	}
}
