/*
 * Adapts a Hibernate Query to IGenericNatQuery by forwarding each parameter setter, range call and
 * execution straight to the wrapped query instead of buffering them. The wrapped query must
 * therefore be set through setMyTrueQuery before anything else is called, and values take effect
 * as soon as they are set. Every parameter setter and range call also logs its name or position
 * and its value at debug level. A HibernateException raised during execution is rethrown as an
 * OrbException carrying a log prefix and the cause's message.
 */
package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;

/**
 * This class NatHibernateQuery is an encapsulator of a query under the Hibernate technology. This class overides all methods of query execution and getting result.
 *
 */
class NatHibernateQuery implements IGenericNatQuery 
{
	private static final Log logger = LogFactory.getLog(NatHibernateQuery.class);
	
	/**
	 * Null until setMyTrueQuery runs; the parameter setters, range calls and result methods all
	 * dereference it.
	 */
	private Query myTrueHibernateQuery ;
	
	public void setFirst(int firstElement) {
		logger.debug(EnumLogTrace.LogSetFirst+firstElement);
		// Applied at once on the wrapped query, so a later setRange call overrides this first
		// result.
		myTrueHibernateQuery.setFirstResult(firstElement);
	}

	public void setRange(int firstElement, int maxResult) {
		logger.debug("SetRange : ["+firstElement+","+maxResult+"]");
		myTrueHibernateQuery.setFirstResult(firstElement);
		// The count goes to Hibernate unchanged; unlike the EJB3 query, 0 is not treated here as
		// meaning no maximum.
		myTrueHibernateQuery.setMaxResults(maxResult);
	}

	public Collection execute() throws OrbException {
		try {
			// Only HibernateException is wrapped; other runtime exceptions thrown by list()
			// propagate as they are.
			return myTrueHibernateQuery.list();
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorExecuteQuery+ex.getMessage(), ex);
		}
	}

	public void setStringParameter(String name, String value) {
		logger.debug(EnumLogTrace.LogAddParameter+name+":"+value);
		myTrueHibernateQuery.setString(name, value);
	}

	public void setBooleanParameter(int position, boolean value) {
		logger.debug(EnumLogTrace.LogAddParameter+position+":"+value);
		myTrueHibernateQuery.setBoolean(position, value);
	}

	public void setBooleanParameter(String name, boolean value) {
		logger.debug(EnumLogTrace.LogAddParameter+name+":"+value);
		myTrueHibernateQuery.setBoolean(name, value);
	}

	public void setDateParameter(int position, Date date) {
		logger.debug(EnumLogTrace.LogAddParameter+position+":"+date.toString());
		// Hibernate's setDate binds only the date part of the value, so the time of day is
		// dropped.
		myTrueHibernateQuery.setDate(position, date);
	}

	public void setDateParameter(String name, Date date) {
		logger.debug(EnumLogTrace.LogAddParameter+name+":"+date.toString());
		myTrueHibernateQuery.setDate(name,date);
	}

	public void setDoubleParameter(int position, double value) {
		logger.debug(EnumLogTrace.LogAddParameter+position+":"+value);
		myTrueHibernateQuery.setDouble(position, value);
	}

	public void setDoubleParameter(String name, double value) {
		logger.debug(EnumLogTrace.LogAddParameter+name+":"+value);
		myTrueHibernateQuery.setDouble(name, value);
	}

	public void setFloatParameter(int position, float value) {
		logger.debug(EnumLogTrace.LogAddParameter+position+":"+value);
		myTrueHibernateQuery.setFloat(position, value);
	}

	public void setFloatParameter(String name, float value) {
		logger.debug(EnumLogTrace.LogAddParameter+name+":"+value);
		myTrueHibernateQuery.setFloat(name, value);
	}

	public void setIntegerParameter(int position, int value) {
		logger.debug(EnumLogTrace.LogAddParameter+position+":"+value);
		myTrueHibernateQuery.setInteger(position, value);
	}

	public void setIntegerParameter(String name, int value) {
		logger.debug(EnumLogTrace.LogAddParameter+name+":"+value);
		myTrueHibernateQuery.setInteger(name, value);
	}

	public void setLongParameter(int position, long value) {
		logger.debug(EnumLogTrace.LogAddParameter+position+":"+value);
		myTrueHibernateQuery.setLong(position, value);
	}

	public void setLongParameter(String name, long value) {
		logger.debug(EnumLogTrace.LogAddParameter+name+":"+value);
		myTrueHibernateQuery.setLong(name, value);
	}

	public void setMyTrueQuery(Object myTrueQuery) {
		this.myTrueHibernateQuery = (Query) myTrueQuery;		
	}
	
	public Object getMyTrueQuery() { 
		return myTrueHibernateQuery; 
	}

	/**
	 * @see fr.brinelix.natorb.IGenericNatQuery#getQueryString()
	 */
	public String getQueryString() {
		// Reads the string from the wrapped query, so it is the text that query was created with.
		return myTrueHibernateQuery.getQueryString();
	}

	/**
	 * @see fr.brinelix.natorb.IGenericNatQuery#setQueryString(java.lang.String)
	 */
	public void setQueryString(String sqlQuery) {
		logger.warn("setQueryString: Not implemented yet");
	}

	public void setStringParameter(int position, String value) {
		logger.debug(EnumLogTrace.LogAddParameter+position+":"+value);
		myTrueHibernateQuery.setString(position, value);
	}

	public Object uniqueResult() throws OrbException {
		try {
			return myTrueHibernateQuery.uniqueResult();
		} catch (HibernateException  ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorUniqueResult+ex.getMessage(), ex);
		}
	}

	public int uniqueIntResult() throws OrbException {
		// An Integer is returned as is and any other result is cast to Long, so a result of
		// another type raises ClassCastException. A Long above Integer.MAX_VALUE wraps, for
		// example 5000000000 becomes 705032704.
		Object res = uniqueResult();
		if (res instanceof Integer)
			return ((Integer)res).intValue();
		else
			return ((Long)res).intValue();
	}

	public String uniqueStringResult() throws OrbException {
		return (String)uniqueResult();
	}

	/**
	 * The result must itself be a Float; unlike the EJB3 query, another Number such as a Double is
	 * not converted and fails the cast.
	 */
	public float uniqueFloatResult() throws OrbException {
		return ((Float)uniqueResult()).floatValue();
	}

	/**
	 * The same rule applies to Double: only a Double result is accepted.
	 */
	public double uniqueDoubleResult() throws OrbException {
		return ((Double)uniqueResult()).doubleValue();
	}

	public void setObject(int position, Object object) {
		logger.debug(EnumLogTrace.LogAddParameter+position+":"+object.toString());
		// With setParameter, Hibernate infers the type from the value, whereas the typed setters
		// above fix the type explicitly.
		myTrueHibernateQuery.setParameter(position, object);
	}

	public void setObject(String name, Object object) {
		logger.debug(EnumLogTrace.LogAddParameter+name+":"+object.toString());
		myTrueHibernateQuery.setParameter(name, object);
	}

	public void setIsEjb3Query(boolean isEjb3Query) {
	}

	/**
	 * Hibernate-wrapped queries always report false, whatever value setIsEjb3Query received,
	 * because that setter stores nothing.
	 */
	public boolean isEjb3Query() {		
		return false;
	}

	public void setThingClass(Class<?> orbClass) {
		logger.warn("setThingClass: Not implemented yet");		
	}
	
	public Class<?> getThingClass() {		
		return null;
	}	
    
	public void setPreFetchSize(String prefetchSize) {
	}

	public void setAllParameters() {
		logger.warn("setAllParameters: Not implemented yet");		
	}

	public int getFirst() {
		logger.warn("getFirst: Not implemented yet");
		return 0;
	}

	@Override
	public void setPreFetchSize(int prefetchSize) {
		logger.warn("setPreFetchSize: Not implemented yet");
	}

	@Override
	public int getPreFetchSize() {
		logger.warn("getPreFetchSize: Not implemented yet");
		return 0;
	}

}
