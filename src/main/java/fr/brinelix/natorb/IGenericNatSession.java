package fr.brinelix.natorb;

import fr.natsystem.copyright.NsCopyright;

import java.util.Collection;
import java.util.List;

/**
 * This interface IGenericNatSession is an encapsulator of session for different
 * technology (Hibernate on MySQL, Jdo on Db4Db,Jpa on Oracle ...). This
 * interface provides a methods management of session.
 * 
 */
@NsCopyright()
public interface IGenericNatSession {
	
	/**
	 * Accepted values for setFlushMode. They are plain ints, so the compiler does not stop any
	 * other int from being passed.
	 */
	int FLUSH_MODE_AUTO = 1;
	int FLUSH_MODE_ALWAYS = 2;
	int FLUSH_MODE_MANUAL = 3;
	int FLUSH_MODE_COMMIT = 4;

	/**
	 * Method to get an Objects of Collection type by useing a JDOQL query by mean of
	 * the OrbPath Language ( example: "contacts.firstName = :val1")
	 * 
	 * @param thingClass
	 *            Class of thing
	 * @param orbPath
	 *            orb path clause of query string
	 * @return all object of type thingClass according to the search criteria.
	 */
	public <T> Collection<T> executeOrbQuery(Class<T> thingClass, String orbPath , String orderByClause)  throws OrbException;
		
	/**
	 * Method to get an Objects of Collection type by useing a JDOQL query by mean of
	 * the OrbPath Language.
	 * 
	 * @param thingClass
	 *            Class of thing
	 * @return all object of type thingClass.
	 */
	public <T> Collection<T> executeOrbQuery(Class<T> thingClass)  throws OrbException;

	/**
	 * Method to get an Objects of Collection type by useing a JDOQL query by mean of
	 * the OrbPath Language ( example: "contacts.firstName = :val1")
	 * 
	 * @param thingClass
	 *            Class of thing
	 * @param searchClause
	 *            search clause of query string
	 * @return all object of type thingClass according to the search criteria.
	 */
	public <T> Collection<T> executeOrbQuery(Class<T> thingClass, String searchClause)  throws OrbException;
	
	/**
	 * @param thingClass
	 *            Class of thing
	 * @param whereClause
	 *            where clause of query string
	 * @param orderByClause
	 *            order by clause of query string           
	 * @return all object of type thingClass according to the search criteria.
	 */
	public <T> Collection<T> executeOrbQuery(Class<T> thingClass,
			String whereClause, String orderByClause, String joins)  throws OrbException;
	
	/**
	 * Takes a whole statement instead of separate clauses; the results are typed by thingClass.
	 */
	public <T> Collection<T> executeNqlStatment(Class<T> thingClass, String nqlStatment)  throws OrbException;
	
	/**
	 * Returns an int rather than rows; use executeSQLStatment when rows are needed.
	 */
	int executeSqlCall(String sqlCall) throws OrbException;

	/**
	 * Parameters come as an array, so they are matched by their order in the statement, not by
	 * name.
	 */
	List<?> executeSQLStatment(String sqlStatment, Object[] parameters)  throws OrbException;
	
	List<?> executeORMStatment(String ormStatment, Object[] parameters)  throws OrbException;
	
	/**
	 * The caller chooses T; nothing in the signature ties it to the entity the named query
	 * returns.
	 */
	public <T> NatOrbQuery<T> getNamedQuery(String queryName) throws OrbException;
	
	/**
	 * Extract the Object from the database.
	 * 
	 * @param thingClass
	 *            class name of query will be init
	 * @param id
	 * @return Object find
	 */
	public <T> T getOrbObject(Class<T> thingClass, Object id)  throws OrbException;

	/**
	 * Same signature shape as getOrbObject; T comes from thingClass, so the call site needs no
	 * cast.
	 */
	public <T> T getOrbObjectRefreshed(Class<T> thingClass, Object id)  throws OrbException;
	
	public <T> T getGenericOrbObjectRefreshed(Class<T> thingClass, Object id)  throws OrbException;
	
	/**
	 * This method permits to give to our  database to come to an age result, be
	 * that corresponds to his reality
	 * 
	 * @param object
	 * @exception OrbException
	 */
	public void update(Object object)  throws OrbException;

	/**
	 * This method permits to give to our database to come to an age result, be
	 * that corresponds to his reality
	 * 
	 * @param thingClass
	 * @param whereClause
	 *            of objects who will be updated
	 * @exception OrbException
	 */
	public void update(Class<?> thingClass, String whereClause)  throws OrbException;

	/**
	 * This method permits to have the removal of our database
	 * 
	 * @param object
	 * @exception OrbException
	 */
	public void delete(Object object)  throws OrbException;

	/**
	 * This method permits to have the removal of our database
	 * 
	 * @param thingClass
	 * @param whereClause
	 *            of objects who will be delete
	 * @exception OrbException
	 */
	public void delete(Class<?> thingClass, String whereClause)  throws OrbException;
	
	/**
	 * This method begins a transaction on the session
	 * 
	 * @return Transaction object
	 * @exception OrbException
	 *                if an error occurs
	 */
	public NatTransaction beginTransaction()  throws OrbException;
	
	/**
	 * This method Closes the session
	 * 
	 * @exception OrbException
	 *                if an error occurs
	 */
	public void close() throws OrbException;

	public void insert(Object object) throws OrbException;

	/**
	 * This method refreshes the state of the instance from the database,
	 * overwriting changes made to the entity.
	 * 
	 * @param object
	 * @throws OrbException if an error occurs
	 */
	public void refresh(Object object) throws OrbException;
	
	/**
	 * force flushing of all data on session and database.
	 */
	public void flush();
	
	/**
	 * Set session flush mode (automatically or Always, Manual,...)
	 */
	public void setFlushMode(int value);
	
	/**
	 * These build a query without running it, so parameters and a range can be set before
	 * execution. Their clause parameters mirror those of executeOrbQuery.
	 */
	public <T> NatOrbQuery<T> createOrbQuery(Class<T> thingClass, String orbPath) throws OrbException;
	public <T> NatOrbQuery<T> createOrbQuery(Class<T> thingClass, String orbPath, String orderByClause) throws OrbException;
	public <T> NatOrbQuery<T> createOrbQuery(Class<T> thingClass, String whereClause, String orderByClause , String joins) throws OrbException;
	public <T> NatOrbQuery<T> createOrbNativeQuery(Class<T> thingClass, String whereClause, String orderByClause , String joins);

	public <T> NatOrbQuery<T> createQuery(NatOrbQuery<T> query);

	/**
	 * Add to the queryString a new orderby criteria in concatenation.
	 * 
	 * @param isEjb3Query
	 *            true for a JPQL query, false for a native one
	 * @param orderBy
	 *            order by clause that will be used
	 * @param queryString
	 *            existing query string
	 */
	public String addOrderByClause(boolean isEjb3Query, String orderBy, String queryString);
	
	/**
	 * The count is an int, so totals above Integer.MAX_VALUE cannot be returned.
	 */
	public int getCount(Class<?> thingClass) throws OrbException;
	public int getCount(Class<?> thingClass, String whereClause) throws OrbException;
	
	public <T> NatOrbQuery<T> createCountQuery(Class<T> thingClass, String whereClause) throws OrbException;
	public <T> NatOrbQuery<T> createNativeCountQuery(Class<T> thingClass, String whereClause) throws OrbException;
		
	/**
	 * Sums always come back as double, whatever the column type, so large long totals may lose
	 * precision.
	 */
	public double getSum(Class<?> thingClass, String field) throws OrbException;
	public double getSum(Class<?> thingClass, String field, String whereClause) throws OrbException;
	public double getSum(Class<?> thingClass, String field, String whereClause, String groupBy) throws OrbException;
	public <T> NatOrbQuery<T> createSumQuery(Class<T> thingClass, String field, String whereClause, String groupBy) throws OrbException;
	/**
	 * Takes the same clauses as createSumQuery, plus the function to apply.
	 */
	public <T> NatOrbQuery<T> createAggregateQuery(String function, Class<T> thingClass, String field, String whereClause, String groupBy) throws OrbException;
	
	/**
	 * The id comes back as Object; its real type depends on the entity mapping.
	 */
	public Object getOrbObjectId(Object orbObject) throws OrbException;
	
	/**
	 * Use the returned instance; the signature lets it differ from the one passed in.
	 */
	public <T> T reattachOrbObject(T orbObject) throws OrbException;

	public void reattachOrbCollection(Collection< ? > orbObjectCollection) throws OrbException;

	public Object detachOrbObject(Object orbObject) throws OrbException;

	public void detachOrbCollection(Collection< ? > orbObjectCollection) throws OrbException;
	
	/**
	 * Returns the underlying technology's session as Object; callers must cast it to the concrete
	 * type.
	 */
	public Object getNativeSession(); 
	
	public NatSPQuery createNatSPQuery(String sqlCall) throws OrbException;
	
	public void lock(Object orbObject) throws  OrbException;
	
	public void unlock(Object orbObject) throws  OrbException;
	
	public void saveOrUpdate(Object orbObject) throws  OrbException;
	
	/**
	 * Returns true if the object is already in cache
	 * 
	 * @param thingClass
	 * @param orbObjectId
	 */
	public boolean isOrbObjectInCache(Class<?> thingClass, Object orbObjectId) throws OrbException;

	/**
	 * Removes the object from the cache
	 * 
	 * @param thingClass
	 * @param orbObjectId
	 */
	public void removeOrbObjFromCache(Class<?> thingClass, Object orbObjectId) throws OrbException;

	/**
	 * The field is named by a string, so a misspelt name is not caught at compile time.
	 */
	public boolean isLoaded(Object object, String fieldName);
	
	public boolean isLoaded(Object object);
	
	/**
	 * @return isOpen
	 */
	
	public boolean isOpen();
	
}
