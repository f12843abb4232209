package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of NatQuery interface for the JDO plugin. Provide methods for
 * executing Query or retrieving query results.
 */
class NatJdoQuery implements IGenericNatQuery {
	/** Logger interface from Commons Logging */
	private static final Log logger = LogFactory.getLog(NatJdoQuery.class);

	/* Reference of the real jdo Query */
	private javax.jdo.Query myTrueJdoQuery;

	/**
	 * Define the first element to return for a result query .
	 * 
	 * @param firstElement
	 *            (int)
	 */
	public void setFirst(int firstElement) {
		// Integer.MAX_VALUE as the upper bound leaves the range open-ended, so only the start is
		// restricted.
		logger.debug(EnumLogTrace.LogSetFirst + firstElement);

		// Select the firts element with no max result
		myTrueJdoQuery.setRange(firstElement, Integer.MAX_VALUE);

	}

	/**
	 * define first and max results
	 * 
	 * @param firstElement
	 *            first element
	 * @param maxResult
	 *            max result
	 */
	public void setRange(int firstElement, int maxResult) {
		// No check is made on their order or sign. A later setFirst or setRange call replaces this
		// range.
		logger.debug("SetRange : [" + firstElement + "," + maxResult + "]");
		// JDO takes an end index (exclusive), the facade a row count.
		myTrueJdoQuery.setRange(firstElement, firstElement + maxResult);
	}

	/*
	 * Internal use for execution with avec a Map of parameters to set them in
	 * JDO queries
	 */
	private int numberOfParameter = 0;
	/**
	 * numberOfParameter, mapParam and declareParameter grow together, once per typed setter call.
	 * Keys are parameter names, with positional ones stored as "POS" plus the position. Setting a
	 * name twice keeps only the last value in the map and one declaration, while the counter grows
	 * on each call.
	 */
	private Map mapParam = new HashMap();

	/**
	 * Comma-separated declarations of every parameter set so far; null until the first setter
	 * runs.
	 */
	private String declareParameter;

	/**
	 * For example setIntegerParameter(1, 5) then setStringParameter("x", "a") give "int
	 * POS1,String x".
	 */
	private void addParameter(String declareParam) {
		if (declareParameter == null) {
			declareParameter = declareParam;
		} else if (!("," + declareParameter + ",").contains("," + declareParam + ",")) {
			declareParameter = declareParameter + "," + declareParam;
		}
	}

	/**
	 * Execute a query and return the result.
	 * 
	 * @throws OrbException
	 *             throwed by the plugin.
	 */
	public Collection execute() throws OrbException {
		// Each setter's own declareParameters call names only one parameter, so the whole
		// accumulated list is declared again just before execution. Nothing clears the parameter
		// state, so a second execute reuses the same values. The rows come back in a modifiable
		// list, so that they can be detached in place.
		try {
			// Execute the query with or without parameters
			logger.debug("Execute query :  input ["
					+ (declareParameter != null ? declareParameter : "") + "]");
			// If there is parameters
			if (numberOfParameter > 0) {
				// Declare the parameters ( name + type)
				myTrueJdoQuery.declareParameters(declareParameter);
				// Execute the query
				return new ArrayList((Collection) myTrueJdoQuery.executeWithMap(mapParam));
			} else {
				// With no parameter : just execute the JDO Query
				return new ArrayList((Collection) myTrueJdoQuery.execute());
			}
		} catch (JDOException ex) {
			// Only JDOException is wrapped; other runtime exceptions from the query pass through
			// as they are.
			throw new OrbException(EnumLogTrace.LogErrorExecuteQuery
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * not yet Implemented
	 * 
	 * @param nameQuery
	 *            (String)
	 * @param parameters
	 *            (list)
	 */
	public Collection executeNatNamedQuery(String nameQuery, List parameters) {
		return null;
	}

	/**
	 * Return the query in a String format debug
	 * 
	 * @return Query in a String format ( no SQL )
	 */
	public String getQueryString() {
		// The text comes from the JDO implementation's toString, so its format is not set by this
		// class.
		return myTrueJdoQuery.toString();
	}

	/**
	 * Prepare a boolean parameter by position
	 * 
	 * @param position
	 *            (int)
	 * @param value
	 *            (boolean)
	 */
	public void setBooleanParameter(int position, boolean value) {
		// A position becomes the parameter name "POS" plus its number, so position 2 declares
		// "boolean POS2", and the query text has to use that name. Every positional setter below
		// follows the same pattern.
		myTrueJdoQuery.declareParameters("boolean POS" + position);
		mapParam.put("POS" + position, new Boolean(value));
		numberOfParameter++;
		addParameter("boolean POS" + position);
	}

	/**
	 * Prepare a boolean parameter by Name
	 * 
	 * @param name
	 *            (String))
	 * @param value
	 *            (boolean)
	 */
	public void setBooleanParameter(String name, boolean value) {
		// The name goes into the declaration as given, so it has to be usable as a JDOQL parameter
		// name.
		myTrueJdoQuery.declareParameters("boolean " + name);
		mapParam.put(name, new Boolean(value));
		numberOfParameter++;
		addParameter("boolean " + name);
	}

	/**
	 * Prepare an Date parameter by position
	 * 
	 * @param position
	 *            (int)
	 * @param date
	 *            (java.util.Date)
	 */
	public void setDateParameter(int position, java.util.Date date) {
		myTrueJdoQuery.declareParameters("java.util.Date POS" + position);
		mapParam.put("POS" + position, date);
		numberOfParameter++;
		addParameter("java.util.Date POS" + position);
	}

	/**
	 * Prepare an Date parameter by Name
	 * 
	 * @param name
	 *            (String)
	 * @param date
	 *            (java.util.Date)
	 */
	public void setDateParameter(String name, java.util.Date date) {
		myTrueJdoQuery.declareParameters("java.util.Date " + name);
		mapParam.put(name, date);
		numberOfParameter++;
		addParameter("java.util.Date " + name);
	}

	/**
	 * Prepare an double parameter by position
	 * 
	 * @param position
	 *            (int)
	 * @param value
	 *            (double)
	 */
	public void setDoubleParameter(int position, double value) {
		myTrueJdoQuery.declareParameters("double POS" + position);
		mapParam.put("POS" + position, new Double(value));
		numberOfParameter++;
		addParameter("double POS" + position);
	}

	/**
	 * Prepare an double parameter by Name
	 * 
	 * @param name
	 *            (String)
	 * @param value
	 *            (double)
	 */
	public void setDoubleParameter(String name, double value) {
		myTrueJdoQuery.declareParameters("double " + name);
		mapParam.put(name, new Double(value));
		numberOfParameter++;
		addParameter("double " + name);
	}

	/**
	 * Prepare a float parameter by position
	 * 
	 * @param position
	 *            (int)
	 * @param value
	 *            (float)
	 */
	public void setFloatParameter(int position, float value) {
		myTrueJdoQuery.declareParameters("float POS" + position);
		mapParam.put("POS" + position, new Float(value));
		numberOfParameter++;
		addParameter("float POS" + position);
	}

	/**
	 * Prepare a float parameter by Name
	 * 
	 * @param name
	 *            (String)
	 * @param value
	 *            (float)
	 */
	public void setFloatParameter(String name, float value) {
		myTrueJdoQuery.declareParameters("float " + name);
		mapParam.put(name, new Float(value));
		numberOfParameter++;
		addParameter("float " + name);
	}

	/**
	 * Prepare an Integer parameter by position
	 * 
	 * @param position
	 *            (int)
	 * @param value
	 *            (int)
	 */
	public void setIntegerParameter(int position, int value) {
		myTrueJdoQuery.declareParameters("int POS" + position);
		mapParam.put("POS" + position, new Integer(value));
		numberOfParameter++;
		addParameter("int POS" + position);
	}

	/**
	 * Prepare an Integer parameter by Name
	 * 
	 * @param name
	 *            (String)
	 * @param value
	 *            (int)
	 */
	public void setIntegerParameter(String name, int value) {
		myTrueJdoQuery.declareParameters("int " + name);
		mapParam.put(name, new Integer(value));
		numberOfParameter++;
		addParameter("int " + name);
	}

	/**
	 * Prepare an Long parameter by position
	 * 
	 * @param position
	 *            (int)
	 * @param value
	 *            (long)
	 */
	public void setLongParameter(int position, long value) {
		myTrueJdoQuery.declareParameters("long POS" + position);
		mapParam.put("POS" + position, new Long(value));
		numberOfParameter++;
		addParameter("long POS" + position);
	}

	/**
	 * Prepare an Long parameter by Name
	 * 
	 * @param name
	 *            (String)
	 * @param value
	 *            (long)
	 */
	public void setLongParameter(String name, long value) {
		myTrueJdoQuery.declareParameters("long " + name);
		mapParam.put(name, new Long(value));
		numberOfParameter++;
		addParameter("long " + name);
	}

	/**
	 * Not implemented
	 * 
	 * @param position
	 *            (int)
	 * @param object
	 *            ( Object )
	 */
	public void setObject(int position, Object object) {
	}

	/**
	 * Not implemented
	 * 
	 * @param name
	 *            (String)
	 * @param object
	 *            (Object)
	 */
	public void setObject(String name, Object object) {
	}

	/**
	 * Prepare an String parameter by position
	 * 
	 * @param position
	 *            (int)
	 * @param value
	 *            (String)
	 */
	public void setStringParameter(int position, String value) {
		myTrueJdoQuery.declareParameters("String POS" + position);
		mapParam.put("POS" + position, value);
		numberOfParameter++;
		addParameter("String POS" + position);
	}

	/**
	 * Prepare an String parameter by Name
	 * 
	 * @param name
	 *            (String)
	 * @param value
	 *            (String)
	 */
	public void setStringParameter(String name, String value) {
		myTrueJdoQuery.declareParameters("String " + name);
		mapParam.put(name, value);
		numberOfParameter++;
		addParameter("String " + name);
	}

	/**
	 * Return to the calling class , the unique result of a query
	 * 
	 * @return The result of query as an object
	 * @throw OrbException (by the plugin)
	 */

	public Object uniqueResult() throws OrbException {
		try {
			Collection listResults = execute();
			// The first element is returned. An empty result makes next() throw
			// NoSuchElementException, which is not turned into an OrbException.
			return listResults.iterator().next();
		} catch (JDOException ex) {
			throw new OrbException(EnumLogTrace.LogErrorUniqueResult
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * Return to the calling class , the unique result of a query as an INT
	 * 
	 * @return The result of query as an Integer
	 * @throw OrbException (by the plugin)
	 */

	public int uniqueIntResult() throws OrbException {
		// A null result fails with NullPointerException on unboxing and any other type with
		// ClassCastException. The Float and Double variants behave the same way, while the String
		// variant returns null for a null result.
		return ((Integer) uniqueResult()).intValue();
	}

	/**
	 * Return to the calling class , the unique result of a query as a String
	 * 
	 * @return The result of query as a String
	 * @throw OrbException (by the plugin)
	 */
	public String uniqueStringResult() throws OrbException {
		return (String) uniqueResult();
	}

	/**
	 * Return to the calling class , the unique result of a query as a Float
	 * 
	 * @return The result of query as a Float
	 * @throw OrbException (by the plugin)
	 */
	public float uniqueFloatResult() throws OrbException {
		return (Float) uniqueResult();
	}

	/**
	 * Return to the calling class , the unique result of a query as a Double
	 * 
	 * @return The result of query as a Double
	 * @throw OrbException (by the plugin)
	 */
	public double uniqueDoubleResult() throws OrbException {
		return (Double) uniqueResult();
	}

	/** Specific JDO implementation code */
	/**
	 * Get the JDO query hide in the GenericQuery
	 * 
	 * @return the JDO query
	 */
	public Object getMyTrueQuery() {
		// Returns the wrapped query itself, so changes made through it affect this wrapper's next
		// execution.
		return myTrueJdoQuery;
	}

	/**
	 * Not implemented
	 * 
	 * @param prefetchSize
	 */
	public void setPreFetchSize(String prefetchSize) {
	}

	/**
	 * Set a JDO query inside the GenericQuery
	 * 
	 * @param query
	 *            JDO query (Object)
	 */
	public void setMyTrueQuery(Object query) {
		// Anything other than a javax.jdo.Query fails here with ClassCastException. This has to
		// run before any setter or execute, since they all dereference the query.
		myTrueJdoQuery = (javax.jdo.Query) query;
	}

	/************** Not Implemented yet ********************/
	/**
	 * Not implemented
	 * 
	 * @param isEjb3Query
	 */
	public void setIsEjb3Query(boolean isEjb3Query) {
	}

	/**
	 * Not implemented
	 * 
	 * @return isEjb3Query (always false)
	 */
	public boolean isEjb3Query() {
		return false;
	}

	/**
	 * not Implemented
	 * 
	 * @return always null
	 */
	public Class<?> getThingClass() {
		return null;
	}

	/**
	 * not Implemented
	 * 
	 * @return always 0
	 */
	public int getPreFetchSize() {
		logger.warn("getPreFetchSize: Not implemented yet");

		return 0;
	}

	public void setQueryString(String sqlQuery) {
		logger.warn("setQueryString: Not implemented yet");

	}

	public void setThingClass(Class<?> orbClass) {
		logger.warn("setThingClass: Not implemented yet");

	}

	public void setAllParameters() {
		logger.warn("initJPAQuery: Not implemented yet");
	}

	public int getFirst() {
		logger.warn("getFirst: Not implemented yet");
		// Returns 0 whatever setFirst or setRange received; the start is held only by the JDO
		// query.
		return 0;
	}

	public void setPreFetchSize(int prefetchSize) {
		logger.warn("setPreFetchSize: Not implemented yet");

	}

}// Class
