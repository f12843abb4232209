package fr.brinelix.natorb;

import fr.natsystem.copyright.NsCopyright;

import java.util.Collection;
import java.util.Date;

/**
 * This interface IGenericNatQuery is an encapsulator of a query for different technology  (Hibernate on MySQL,
 * Jdo on Db4Db,Jpa on Oracle ...).
 * This interface provides a methods of query execution and getting result.
 * 
 *
 */
@NsCopyright()
public interface IGenericNatQuery {
		
	/**
	 * Execute the query.
	 * 
	 * @return data returned by mapping of result
	 */
	public Collection execute() throws OrbException;
	
	/**
	 * Execute a query based on an HQL query ('select... from...')
	 * 
	 * @return object mapped on result
	 */
	public Object uniqueResult() throws OrbException;
	
	/**
	 * Execute the query.
	 * 
	 * @return int data returned by mapping of result
	 */
	public int uniqueIntResult() throws OrbException;
	/**
	 * Execute the query.
	 * 
	 * @return String returned by mapping of result
	 */
	public String uniqueStringResult() throws OrbException;
	
	/**
	 * Execute the query.
	 * 
	 * @return float Returned by mapping of result.
	 */
	public float uniqueFloatResult() throws OrbException;
	
	/**
	 * Execute the query.
	 * 
	 * @return double Returned by mapping of result.
	 */
	public double uniqueDoubleResult() throws OrbException;
	
	/**
	 * Method to set the value of the parameter(String value).
	 * 
	 * @param name The name of the parameter.
	 * @param value  The value of the parameter under String type.
	 */
	public void setStringParameter(String name , String value);
	
	/**
	 * Method to set the value of the parameter(String value).
	 * 
	 * @param position The position  of the parameter .
	 * @param value  The value of the parameter under String type.
	 */
	public void setStringParameter(int position,String value);
	
	/**
	 * Method to set the value of the parameter(boolean value).
	 * 
	 * @param name The name of the parameter.
	 * @param value  The value of the parameter under boolean type.
	 */
	public void setBooleanParameter(String name , boolean value);
	
	/**
	 * Method to set the value of the parameter(boolean value).
	 * 
	 * @param position The position  of the parameter .
	 * @param value  The value of the parameter under boolean type.
	 */
	public void setBooleanParameter(int position,boolean value);
	
	/**
	 * Method to set the value of the parameter(Date value).
	 * 
	 * @param date   The value of the parameter.
	 * @param position The position  of the parameter .
	 */
	
	public void setDateParameter(int position,Date date);
	
	/**
	 * Method to set the value of the parameter(Date value).
	 * 
	 * @param name   The name of the parameter under String type.
	 * @param date The value of the parameter.
	 */
	
	public void setDateParameter(String name,Date date);
	
	/**
	 * Method to set the value of the parameter(Double value).
	 * 
	 * @param name   The name of the parameter under String type.
	 * @param value the value of the parameter .
	 */
	
	public void setDoubleParameter(String name,double value);
	
	/**
	 * Method to set the value of the parameter(Double value).
	 * 
	 * @param position   The position  of the parameter.
	 * @param value The value of the parameter .
	 */
	
	public void setDoubleParameter(int position,double value);
	
	/**
	 * Method to set the value of the parameter(float value).
	 * 
	 * @param name   The name of the parameter under String type.
	 * @param value the value of the parameter .
	 */
	
	public void setFloatParameter(String name,float value);
	
	/**
	 * Method to set the value of the parameter(float value).
	 * 
	 * @param position   The position  of the parameter.
	 * @param value The value of the parameter .
	 */
	
	public void setFloatParameter(int position,float value);
	
	/**
	 * Method to set the value of the parameter(integer value).
	 * 
	 * @param name   The name of the parameter under String type.
	 * @param value the value of the parameter .
	 */
	
	public void setIntegerParameter(String name,int value);
	
	/**
	 * Method to set the value of the parameter(integer value).
	 * 
	 * @param position   The position  of the parameter.
	 * @param value The value of the parameter .
	 */
	
	public void setIntegerParameter(int position,int value);
	
	/**
	 * Method to set the value of the parameter(long value).
	 * 
	 * @param name   The name of the parameter under String type.
	 * @param value the value of the parameter .
	 */
	
	public void setLongParameter(String name,long value);
	
	/**
	 * Method to set the value of the parameter(long value).
	 * 
	 * @param position   The position  of the parameter.
	 * @param value The value of the parameter .
	 */
	
	public void setLongParameter(int position,long value);
	
	/**
	 * Method to set the value of the parameter.
	 * 
	 * @param position   The position  of the parameter in query.
	 * @param object   The value of the parameter.
	 */
	public void setObject(int position , Object object);
	
	/**
	 * Method to set the value of the parameter.
	 * 
	 * @param name   The name of the parameter in query.
	 * @param object   The value of the parameter.
	 */
	public void setObject(String name , Object object);
	
	/**
	 * Method to set the position where the calculation starts.
	 * 
	 * @param firstElement   The position  of first element.
	 */
	
	public void setFirst(int firstElement);
	
	/**
	 * Method to get the position where the calculation starts.
	 * 
	 * @return  The position  of first element.
	 */
	
	public int getFirst();
	
	/**
	 * Method to get the true Query.
	 * 
	 * @return myTrueQuery which is the real query under an  object type.
	 */

	public Object getMyTrueQuery();

	/**
	 * Method to set myTrueQuery under an  object type.
	 * 
	 * @param myTrueQuery the real query
	 */

	public void setMyTrueQuery(Object myTrueQuery);
	
	/**
	 * Method to set the range where query results will lie.
	 * 
	 * @param firstElement   The first element of range
	 * @param count          The maximum number of results
	 */
	public void setRange(int firstElement,int count);
	
	/**
	 * Method which applies the stored parameters to the real query.
	 * 
	 */
	public void setAllParameters();

	/**
	 * Method to set <code>isEjb3Query</code> to know if it is an EJB3 query.
	 * 
	 * @param isEjb3Query True if it is an EJB3 query, False otherwise.
	 */
	public void setIsEjb3Query(boolean isEjb3Query);

	/**
	 * Method to return if this query is an EJB3 query.
	 * 
	 * @return True if the query is an EJB3 query, False otherwise.
	 */
	public boolean isEjb3Query();

	/**
	 * return the class of the queried objects
	 * 
	 * @return orbClass
	 */
	public Class<?> getThingClass();

	/**
	 * set the class of the queried objects
	 * 
	 * @param orbClass
	 */
	public void setThingClass(Class<?> orbClass);
	
	/**
	 * Method to return the SQL query.
	 * 
	 * @return sqlQuery: The sql query.
	 */
	public String getQueryString();
	
	/**
	 * Method to set the SQL query.
	 * 
	 * @param sqlQuery: The sql query.
	 */
	public void setQueryString(String sqlQuery);
	
	/**
	 * Method to set the prefetchSize.
	 * 
	 * @param prefetchSize: The size of prefetch.
	 */
	public void setPreFetchSize(int prefetchSize);

	/**
	 * Method to get the prefetchSize.
	 * 
	 * @return The size of prefetch.
	 */	
	public int getPreFetchSize();
}
