package fr.brinelix.natorb;

import fr.natsystem.copyright.NsCopyright;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A NatOrbQuery instance represents a query with generate class and set the variables.
 * A normal usage of the <tt>Query-Natobject</tt> would involve binding of
 * arguments to query parameters, and then calling execute() to retrieve the
 * results. Immutability is in *no way* guaranteed.
 */
@NsCopyright
public class NatOrbQuery<T> {

    /** The underlying query implementation. */
    private IGenericNatQuery myIGenericNatQuery;
    /** The Constant ORDERBY. */
    public static final String ORDERBY = " ORDER BY ";
    /** The Constant WHERE. */
    public static final String WHERE = " WHERE ";
    /** The Constant AND. */
    public static final String AND = " AND ";
    /** The Constant SELECT. */
    public static final String SELECT = "SELECT ";
    /** The Constant FROM. */
    public static final String FROM = " FROM ";
    /** The Constant JOIN_BEGIN. */
    public static final String JOIN_BEGIN = " LEFT OUTER JOIN ";
    /** The Constant JOIN_END. */
    public static final String JOIN_END = " ON (";
    /** The Constant COMMA. */
    public static final String COMMA = ", ";

    /** Named string parameters that have been set. */
    private Map<String, String> _listParams = new HashMap<String, String>();

    /** List of variables accessible from the query. */
    private Map<String, Integer> lstVar = null;
    /** List of function for the accessible variables. */
    private Map<String, String> lstVal = null;

    /**
     * Constructor.
     * 
     * @param type
     *            type could be Hibernate, JDO or EJB3
     */
    public NatOrbQuery(String type) {
        // Only these three exact, case-sensitive values set the delegate. It is assigned nowhere
        // else in this class, and every method below forwards to it, so callers must pass one of
        // them.
        if (EnumSessionType.HIBERNATE.equals(type)) {
            myIGenericNatQuery = new NatHibernateQuery();
        } else if (EnumSessionType.JDO.equals(type)) {
            myIGenericNatQuery = new NatJdoQuery();
        } else if (EnumSessionType.EJB3.equals(type)) {
            myIGenericNatQuery = new NatEjb3Query();
        }

    }

    /**
     * Execute the query.
     * 
     * @return the query results
     * @throws OrbException
     *             the orb exception
     */
    public Collection<T> execute() throws OrbException {
        // Parameters are pushed to the delegate as soon as each setter is called, so all bindings
        // must be made before this call.
        return myIGenericNatQuery.execute();

    }

    /**
     * Bind a named parameter.
     * 
     * @param name
     *            <br>
     *            <br>
     *            the name of the parameter may be a String or a number as a String
     * @param string
     *            the value for the specified name of the parameter
     * @return a reference to this object
     */
    public NatOrbQuery<T> setStringParameter(String name, String string) {
        // This is the only setter that keeps a local copy, and getStringParameter reads only that
        // copy. Binding the same name twice keeps the last value: "id" bound to "7" and then to
        // "9" reads back as "9".
        _listParams.put(name, string);

        // The delegate gets the same value that was just recorded, so the local copy and the bound
        // parameter stay in step.
        myIGenericNatQuery.setStringParameter(name, string);
        return this;
    }

    /**
     * Bind an parameter value to a particular query parameter position.
     * 
     * @param position
     *            the query parameter position
     * @param val
     *            the parameter value to apply
     * @return a reference to this object for method chaining
     */

    public NatOrbQuery<T> setStringParameter(int position, String val) {
        // Positional string bindings are not recorded locally, so getStringParameter cannot return
        // them.
        myIGenericNatQuery.setStringParameter(position, val);
        return this;
    }

    /**
     * Bind a named parameter.
     * 
     * @param name
     *            <br>
     *            <br>
     *            the name of the parameter may be a String or a number as a String
     * @param bool
     *            the value for the specified name of the parameter
     * @return a reference to this object
     */
    public NatOrbQuery<T> setBooleanParameter(String name, boolean bool) {
        // Boolean bindings go straight to the delegate, with no local record.
        myIGenericNatQuery.setBooleanParameter(name, bool);
        return this;
    }

    /**
     * Bind an parameter value to a particular query parameter position.
     * 
     * @param position
     *            the query parameter position
     * @param val
     *            the parameter value to apply
     * @return a reference to this object for method chaining
     */
    public NatOrbQuery<T> setBooleanParameter(int position, boolean val) {
        myIGenericNatQuery.setBooleanParameter(position, val);
        return this;
    }

    /**
     * Bind an date parameter value to a particular query parameter position.
     * 
     * @param position
     *            the query parameter position
     * @param date
     *            the date to apply
     * @return this object for method chaining
     */
    public NatOrbQuery<T> setDateParameter(int position, Date date) {
        // Dates are passed to the delegate exactly as given.
        myIGenericNatQuery.setDateParameter(position, date);
        return this;
    }

    /**
     * Bind a named data parameter.
     * 
     * @param name
     *            <br>
     *            <br>
     *            the name of the parameter may be a String or a number as a String
     * @param date
     *            the value for the specified name of the parameter
     * @return a reference to this object
     */
    public NatOrbQuery<T> setDateParameter(String name, Date date) {
        myIGenericNatQuery.setDateParameter(name, date);
        return this;
    }

    /**
     * Bind a named numeral parameter.
     * 
     * @param name
     *            the name of the parameter may be a String or a number as a String
     * @param number
     *            the value for the specified name of the parameter
     * @return a reference to this object
     */
    public NatOrbQuery<T> setDoubleParameter(String name, double number) {
        // The argument type chooses between this and the float setter at compile time. A float
        // argument is widened here, so 0.1f arrives as 0.10000000149011612.
        myIGenericNatQuery.setDoubleParameter(name, number);
        return this;
    }

    /**
     * Bind an parameter value to a particular query parameter position.
     * 
     * @param position
     *            the query parameter position
     * @param val
     *            the parameter value to apply
     * @return a reference to this object for method chaining
     */
    public NatOrbQuery<T> setDoubleParameter(int position, double val) {
        myIGenericNatQuery.setDoubleParameter(position, val);
        return this;
    }

    /**
     * Bind a named numeral parameter.
     * 
     * @param name
     *            the name of the parameter may be a String or a number as a String
     * @param number
     *            the value for the specified name of the parameter
     * @return a reference to this object
     */
    public NatOrbQuery<T> setFloatParameter(String name, float number) {
        // Called only when the argument's static type is float. A double argument will not compile
        // against this method without an explicit cast.
        myIGenericNatQuery.setFloatParameter(name, number);
        return this;
    }

    /**
     * Bind an parameter value to a particular query parameter position.
     * 
     * @param position
     *            the query parameter position
     * @param val
     *            the parameter value to apply
     * @return a reference to this object for method chaining
     */
    public NatOrbQuery<T> setFloatParameter(int position, float val) {
        myIGenericNatQuery.setFloatParameter(position, val);
        return this;
    }

    /**
     * Bind a named numeral parameter.
     * 
     * @param name
     *            the name of the parameter may be a String or a number as a String
     * @param number
     *            the value for the specified name of the parameter
     * @return a reference to this object
     */
    public NatOrbQuery<T> setIntegerParameter(String name, int number) {
        // Overload choice is static: an int argument picks this method, and a literal such as 5L
        // picks setLongParameter.
        myIGenericNatQuery.setIntegerParameter(name, number);
        return this;
    }

    /**
     * Bind an parameter value to a particular query parameter position.
     * 
     * @param position
     *            the query parameter position
     * @param val
     *            the parameter value to apply
     * @return a reference to this object for method chaining
     */
    public NatOrbQuery<T> setIntegerParameter(int position, int val) {
        myIGenericNatQuery.setIntegerParameter(position, val);
        return this;
    }

    /**
     * Bind a named numeral parameter.
     * 
     * @param name
     *            the name of the parameter may be a String or a number as a String
     * @param number
     *            the value for the specified name of the parameter
     * @return a reference to this object
     */
    public NatOrbQuery<T> setLongParameter(String name, long number) {
        // A long value is forwarded without narrowing, so values beyond the int range stay intact.
        myIGenericNatQuery.setLongParameter(name, number);
        return this;
    }

    /**
     * Bind an parameter value to a particular query parameter position.
     * 
     * @param position
     *            the query parameter position
     * @param val
     *            the parameter value to apply
     * @return a reference to this object for method chaining
     */
    public NatOrbQuery<T> setLongParameter(int position, long val) {
        myIGenericNatQuery.setLongParameter(position, val);
        return this;
    }

    /**
     * Bind a named general parameter.
     * 
     * @param name
     *            the name of the parameter
     * @param value
     *            the value for the specified name of the parameter
     * @return this object for method chaining
     */
    public NatOrbQuery<T> setObject(String name, Object value) {
        // Used for value types that have no dedicated setter. The name is forwarded without any
        // check here.
        myIGenericNatQuery.setObject(name, value);
        return this;
    }

    /**
     * Bind a parameter value.
     * 
     * @param position
     *            the query parameter position
     * @param val
     *            the parameter value to apply
     * @return this object for method chaining
     */
    public NatOrbQuery setObject(int position, Object val) {
        myIGenericNatQuery.setObject(position, val);
        return this;
    }

    /**
     * Gets the query string.
     * 
     * @return the queryString
     */
    public String getQueryString() {
        return myIGenericNatQuery.getQueryString();
    }

    /**
     * Sets the query string.
     * 
     * @param sqlString
     *            the queryString to set
     */
    public void setQueryString(String sqlString) {
        this.myIGenericNatQuery.setQueryString(sqlString);
    }

    /**
     * Sets the first.
     * 
     * @param firstElement
     *            the new first
     */
    public void setFirst(int firstElement) {
        // This setter and setRange return void, so they cannot sit inside a chain of parameter
        // setters and must be separate statements.
        myIGenericNatQuery.setFirst(firstElement);
    }

    /**
     * Gets the first.
     * 
     * @return the first
     */
    public int getFirst() {
        return myIGenericNatQuery.getFirst();
    }

    /**
     * Sets the range.
     * 
     * @param firstElement
     *            the first element
     * @param maxResult
     *            the max result
     */
    public void setRange(int firstElement, int maxResult) {
        // Both values are forwarded unchanged. The delegate decides how they are interpreted.
        myIGenericNatQuery.setRange(firstElement, maxResult);
    }

    /**
     * Convenience method to return a single instance that matches the query.
     * 
     * @return the single result
     * @throws OrbException
     *             the orb exception
     */
    @SuppressWarnings("unchecked")
    public T uniqueResult() throws OrbException {
        // The cast to T is erased at run time. A result of the wrong type therefore fails with
        // ClassCastException where the caller assigns it, not here.
        return (T) myIGenericNatQuery.uniqueResult();
    }

    /**
     * Convenience method to return a single instance as int that matches the query.
     * 
     * @return the single result
     * @throws OrbException
     *             the orb exception
     */
    public int uniqueIntResult() throws OrbException {
        // The primitive unique-result variants leave conversion of the single value to the
        // delegate.
        return myIGenericNatQuery.uniqueIntResult();
    }

    /**
     * Convenience method to return a single instance as String that matches the query.
     * 
     * @return the single result
     * @throws OrbException
     *             the orb exception
     */
    public String uniqueStringResult() throws OrbException {
        return myIGenericNatQuery.uniqueStringResult();
    }

    /**
     * Convenience method to return a single instance as float that matches the query.
     * 
     * @return the single result
     * @throws OrbException
     *             the orb exception
     */
    public float uniqueFloatResult() throws OrbException {
        return myIGenericNatQuery.uniqueFloatResult();
    }

    /**
     * Convenience method to return a single instance as double that matches the query.
     * 
     * @return the single result
     * @throws OrbException
     *             the orb exception
     */
    public double uniqueDoubleResult() throws OrbException {
        return myIGenericNatQuery.uniqueDoubleResult();
    }

    /**
     * Gets the string parameter.
     * 
     * @param key
     *            the key
     * @return the string parameter
     */
    public String getStringParameter(String key) {

        // Returns null for any name never bound through setStringParameter(String, String),
        // including names bound by the other setters.
        return this._listParams.get(key);
    }

    /**
     * Get list of variables.
     * 
     * @return a map of variables
     */
    public Map<String, Integer> getLstVar() {
        return lstVar;
    }

    /**
     * Set list of variables.
     * 
     * @param lstexistVar
     *            the a map of variables
     */
    public void setLstVar(Map<String, Integer> lstexistVar) {
        // The caller's map is stored by reference, so later changes to it show through getLstVar.
        // The function map is created on the first call, even when null is passed, and is never
        // replaced afterwards.
        this.lstVar = lstexistVar;
        if (this.lstVal == null) {
            this.lstVal = new HashMap<String, String>();
        }
    }

    /**
     * Get list of functions for the accessible variables.
     * 
     * @return the a map of functions
     */
    public Map<String, String> getLstVal() {
        // Null until setLstVar has been called once. After that it is the same live map every
        // time, so callers fill it in place.
        return this.lstVal;
    }

    /**
     * Gets my true query.
     * 
     * @return the my true query
     */
    public Object getMyTrueQuery() {
        // The engine-specific query object is typed as Object, and callers must cast it to the
        // engine's own type.
        return this.myIGenericNatQuery.getMyTrueQuery();
    }

    /**
     * Checks if is ejb3 query.
     * 
     * @return true, if is ejb3 query
     */
    public boolean isEjb3Query() {
        return this.myIGenericNatQuery.isEjb3Query();
    }

    /**
     * Sets the my true query.
     * 
     * @param myTrueNatQuery
     *            the new my true query
     */
    public void setMyTrueQuery(Object myTrueNatQuery) {
        // Replaces the engine-specific query held by the delegate. Parameters bound earlier are
        // held by the delegate, not by this class.
        this.myIGenericNatQuery.setMyTrueQuery(myTrueNatQuery);
    }

    /**
     * Set the class.
     * 
     * @param orbClass
     *            the Class
     */
    public void setThingClass(Class<?> orbClass) {
        // Stored on the delegate, and read back through getThingClass.
        this.myIGenericNatQuery.setThingClass(orbClass);
    }

    /**
     * Set if this query is ejb3.
     * 
     * @param isEjb3Query
     *            the boolean
     */
    public void setIsEjb3Query(boolean isEjb3Query) {
        this.myIGenericNatQuery.setIsEjb3Query(isEjb3Query);
    }

    /**
     * Force the query to call setParameter for all the parameters it has.
     */
    public void setAllParameters() {
        // Delegates the re-application of every parameter bound so far. Nothing is kept here apart
        // from named string values.
        this.myIGenericNatQuery.setAllParameters();
    }

    /**
     * Gets the thing class.
     * 
     * @return the thing class
     */
    public Class<?> getThingClass() {
        return this.myIGenericNatQuery.getThingClass();
    }

    /**
     * Set the size of the pre-fetch.
     * 
     * @param prefetchSize
     *            the pre-fetch size
     */
    public void setPreFetchSize(int prefetchSize) {
        // The size is forwarded unchanged, with no range check here.
        this.myIGenericNatQuery.setPreFetchSize(prefetchSize);
    }

    /**
     * Get the size of the pre-fetch.
     * 
     * @return the pre-fetch size
     */
    public int getPreFetchSize() {
        return this.myIGenericNatQuery.getPreFetchSize();
    }

}
