package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;
import fr.natsystem.copyright.NsCopyright;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

/**
 * This class NatEjb3Query is an encapsulator of a query under the Javax.persistence.Query for EJB3.
 * This class overides all methods of query execution and getting result.
 *
 */
@NsCopyright()
class NatEjb3Query implements IGenericNatQuery {
	
	/**
	 * Parameters, range and fetch size are only stored here. setAllParameters copies them onto
	 * this query, so values set after that call are not applied until it runs again.
	 */
	private Query myTrueEjb3Query;

	private int prefetchSize;

	private boolean isEjb3Query;

	private Class<?> orbClass;

	private String queryString;

	/**
	 * Setting the same position or name twice keeps only the last value.
	 */
	private Map<Integer, Object> paramHashMapByPos = new HashMap<Integer, Object>();
	
	private Map<String, Object> paramHashMapByName = new HashMap<String, Object>();

	private int firstElement;

	/**
	 * Only setRange sets this; setFirst leaves it unchanged. 0 means no maximum.
	 */
	private int maxResult;

	/**
	 * Any Throwable, Errors included, comes back wrapped in an OrbException that carries its
	 * message.
	 */
	public Collection execute() throws OrbException {
		
		try {
			return myTrueEjb3Query.getResultList();
		} catch (Throwable ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorExecuteQuery+ ex.getMessage(), ex);
		}
		
	}

	/**
	 * @see fr.brinelix.natorb.IGenericNatQuery#getQueryString()
	 */
	public String getQueryString() {
		return queryString;
	}

	/**
	 * @see fr.brinelix.natorb.IGenericNatQuery#setQueryString(java.lang.String)
	 */
	public void setQueryString(String sqlQuery) {
		this.queryString = sqlQuery;
	}
	
	public void setBooleanParameter(String name, boolean value) {
		paramHashMapByName.put(name, new Boolean(value));		
	}
	
	public void setBooleanParameter(int position, boolean value) {
		paramHashMapByPos.put(position, new Boolean(value));				
	}

	public void setDateParameter(int position, Date date) {
		paramHashMapByPos.put(position, date);		
	}

	public void setDateParameter(String name, Date date) {
		paramHashMapByName.put(name, date);
	}

	public void setDoubleParameter(String name, double value) {
		paramHashMapByName.put(name, new Double(value));
	}

	public void setDoubleParameter(int position, double value) {
		paramHashMapByPos.put(position, new Double(value));
	}
	
	public void setFloatParameter(String name, float value) {
		paramHashMapByName.put(name, new Float(value));
	}

	public void setFloatParameter(int position, float value) {
		paramHashMapByPos.put(position, new Float(value));
	}
	
	public void setIntegerParameter(String name, int value) {
		paramHashMapByName.put(name, new Integer(value));
	}

	public void setIntegerParameter(int position, int value) {
		paramHashMapByPos.put(position, new Integer(value));
	}
	
	public void setLongParameter(String name, long value) {
		paramHashMapByName.put(name, new Long(value));
	}

	public void setLongParameter(int position, long value) {
		paramHashMapByPos.put(position, new Long(value));
	}
	
	public void setObject(int position, Object object) {
		paramHashMapByPos.put(position, object);
	}

	public void setObject(String name, Object object) {
		paramHashMapByName.put(name, object);
	}
	
	/**
	 * This method sets the value of the parameter(String value).
	 * 
	 * @param name The name of the parameter.
	 * @param value  The value of the parameter under String type.
	 */
	public void setStringParameter(String name , String value){
		paramHashMapByName.put(name , value);
	}
	
	/**
	 * This method sets the value of the parameter(String value).
	 * 
	 * @param position The position of the parameter.
	 * @param value  The value of the parameter under String type.
	 */
	public void setStringParameter(int position , String value){
		paramHashMapByPos.put(position , value);
	}

	
	/**
	 * Sets the stored parameters on the real query: the positional ones if
	 * any, the named ones otherwise.
	 */
	private void setParamOnJPAQuery() {
		// Positional parameters win. Once any of them has been set, every named parameter is left
		// off the query.
		if (!paramHashMapByPos.isEmpty()) 
		{
			Set<Map.Entry<Integer, Object>> entrySet = paramHashMapByPos.entrySet();
			for (Map.Entry<Integer, Object> entry : entrySet) {
				myTrueEjb3Query.setParameter(entry.getKey(), entry.getValue());
			}
		}
		else {
			Set<Map.Entry<String, Object>> entrySet = paramHashMapByName.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				myTrueEjb3Query.setParameter(entry.getKey(), entry.getValue());
			}			
		}

		
	}
	
	/**
	 * Method to set the maximum results and first element.
	 *  
	 * @see IGenericNatQuery#setRange(int, int)
	 */
	public void setRange(int firstElement ,int maxResult){
		this.firstElement = firstElement;
		this.maxResult = maxResult;
	}
	
	/**
	 * Applies the first element and the maximum results on the real query.
	 */
	private void setRangeOnJPAQuery(){
		myTrueEjb3Query.setFirstResult(firstElement);
		if (maxResult > 0) {
			myTrueEjb3Query.setMaxResults(maxResult);
		}
	}
	
	/**
	 * Method to set the position where the calculation starts.
	 * 
	 * @param firstElement   The position  of first element.
	 * @see  IGenericNatQuery#setFirst(int)
	 */
	public void setFirst(int firstElement){
		this.firstElement = firstElement;
	}
	
	public int getFirst(){
    	return firstElement;
    }
	
	public double uniqueDoubleResult() throws OrbException {
		Object result = myTrueEjb3Query.getSingleResult();
		
		// A null or non-numeric result gives 0 instead of an exception.
		if (result instanceof Number) {
			return ((Number)result).doubleValue();
		}
		
		return 0;
	}

	public float uniqueFloatResult() throws OrbException {
		Object result = myTrueEjb3Query.getSingleResult();
		
		if (result instanceof Number) {
			return ((Number)result).floatValue();
		}
		
		return 0.0f;
	}

	
	public int uniqueIntResult() throws OrbException {
		Object result = myTrueEjb3Query.getSingleResult();
		
		if (result instanceof Number) {
			return ((Number)result).intValue();
		}
		
		return 0;
	}

	public Object uniqueResult() throws OrbException {
		
		return myTrueEjb3Query.getSingleResult();
	}

	public String uniqueStringResult() throws OrbException {
		
		// A result that is not a String throws ClassCastException.
		return (String)myTrueEjb3Query.getSingleResult();
	}	
	/**
	 * Method to set the true query.
	 * 
	 * @param myTrueNatEjb3Query The query object to execute.
	 */
	public void setMyTrueEjb3Query (Query myTrueNatEjb3Query) {
		this.myTrueEjb3Query = myTrueNatEjb3Query;
	}

    public void setPreFetchSize(int prefetchSize){
    	this.prefetchSize = prefetchSize;
    }
    
    /**
	 * Applies the prefetch size hint on the real query, 64 when not set.
	 */
	private void setPreFetchSizeOnJPAQuery() {
		// EclipseLink reads this hint name, and JPA providers ignore hints they do not know. The
		// value is sent as a string: 0 means unset and becomes "64", while 200 becomes "200".
		myTrueEjb3Query.setHint("eclipselink.jdbc.fetch-size", "" + (prefetchSize == 0 ? 64 : prefetchSize));
	}

    /**
	 * @return the prefetchSize
	 */
	public int getPreFetchSize() {
		return prefetchSize;
	}

	public Object getMyTrueQuery() {
		return myTrueEjb3Query;
	}
	
	public void setMyTrueQuery(Object myTrueQuery) {
		// Anything other than a javax.persistence.Query throws ClassCastException.
		myTrueEjb3Query = (Query) myTrueQuery;
	}

	public void setIsEjb3Query(boolean isEjb3Query) {
		this.isEjb3Query = isEjb3Query;		
	}

	public boolean isEjb3Query() {
		return isEjb3Query;
	}

	/**
	 * @return the orbClass
	 */
	public Class<?> getThingClass() {
		return orbClass;
	}

	/**
	 * @param orbClass the orbClass to set
	 */
	public void setThingClass(Class<?> orbClass) {
		this.orbClass = orbClass;
	}

	/**
	 * The real query must be set first. Call this after the last setter and before execute or any
	 * unique* call, since those read the JPA query directly.
	 */
	public void setAllParameters() {
		setParamOnJPAQuery();
		setPreFetchSizeOnJPAQuery();
		setRangeOnJPAQuery();
	}
}
