package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;
import fr.natsystem.copyright.NsCopyright;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.sql.RowSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Permet de manipuler des instances de CallableStatement qui sont utilisees 
 * dans le cas de l'enregistrement d'une Stored Procedure.
 * Les methodes propose permette de manipuler la SP. 
 * Ces methodes sont equivalentes a celles de Jdbc mais permettent une
 * manipulation plus aisee et autorisent la reference a l'aide du nom 
 * du parametre.
 */
@NsCopyright

public class NatSPQuery {
	private static final Log logger = LogFactory.getLog (NatSPQuery.class);
	private CallableStatement pCall     = null; // La CallableStatement qui encapsule la Stored Procedure
	private String            sqlCall   = null;
	/**
	 * Counts OUT registrations. execute sizes its result array from this count.
	 */
	private int               numberOutParams = 0;
	/**
	 * Flat list holding two entries per OUT registration: the position, then the SQL type.
	 */
	private Collection        colOutParams = new ArrayList();
	private Collection        colOutResults = new ArrayList();
	private boolean        	  isProc = true;
	/**
	 * Bound by the first getNextFetch after execute and kept until close.
	 */
	private ResultSet         procRs = null;
	private ResultSetMetaData procRsmd = null;

	/**
	 * The "?"-split of sqlCall, built on the first name lookup and reused afterwards.
	 */
	private String[] tabTokens = null;

	/**
	 * A null proc throws NullPointerException here. A call text starting exactly with "{ ?" binds
	 * a return value first, so it counts as a stored function (isProc false). Any other text,
	 * including "{?" without the space, counts as a procedure.
	 */
	public NatSPQuery (CallableStatement call, String proc) {
		this.pCall = call;
		this.sqlCall = proc;
		setProc (!sqlCall.startsWith ("{ ?"));
	}
	public NatSPQuery () {
		super ();
	}

	public CallableStatement getPCall() {
		return pCall;
	}
	public String getSqlProc() {
		return sqlCall;
	}
	public void setSqlProc(String sqlProc) {
		this.sqlCall = sqlProc;
	}

	/**
	 * Attribuer la valeur du parametre de type Integer referencé par la 
	 * parametre POS.
	 * 
	 * @param pos position (starting from 1) du parametres pour lequel il 
	 * faut lui attribuer une valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setInt (int pos, int value) throws OrbException {
		logger.debug ("SetInt "+pos+":"+value);
		try {
			pCall.setInt (pos, value);
		} catch (SQLException e) {
			// SQLException is rethrown as the unchecked OrbException with the driver message
			// appended. Every setter below does the same.
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Attribuer la valeur du parametre de type Integer referencé par la 
	 * parametre ParamName.
	 * 
	 * @param paramName nom du parametre pour lequel il faut lui attribuer une 
	 * valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setInt (String paramName, int value) throws OrbException {
		// The position comes from getParamPos. An unknown name yields -1, which is handed to the
		// driver as is.
		setInt (getParamPos (paramName), value);
	}

	/**
	 * Attribuer la valeur du parametre de type Short referencé par la 
	 * parametre POS.
	 * 
	 * @param pos position (starting from 1) du parametres pour lequel il 
	 * faut lui attribuer une valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setShort (int pos, short value) throws OrbException {
		logger.debug ("SetShort "+pos+":"+value);
		try {
			pCall.setShort (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Attribuer la valeur du parametre de type Short referencé par la 
	 * parametre ParamName.
	 * 
	 * @param paramName Nom du parametre pour lAuquel il faut lui attribuer une la  
	 * valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setShort (String paramName, short value) throws OrbException {
		setShort (getParamPos (paramName), value);
	}

	/**
	 * Attribuer la valeur du parametre de type Double referencé par la 
	 * parametre POS.
	 * 
	 * @param pos position (starting from 1) du parametres pour lequel 
	 * il faut lui attribuer une valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setDouble (int pos, double value) throws OrbException {
		logger.debug ("SetDouble "+pos+":"+value);
		try {
			pCall.setDouble (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Attribuer la valeur du parametre de type Double referencé par la 
	 * parametre ParamName.
	 * 
	 * @param paramName
	 * @param value
	 * @throws OrbException
	 */
	public void setDouble (String paramName, double value) throws OrbException {
		setDouble (getParamPos (paramName), value);
	}

	/**
	 * Attribuer la valeur du parametre de type Float referencé par la 
	 * parametre POS.
	 * 
	 * @param pos position (starting from 1) du parametres pour lequel 
	 * il faut lui attribuer une valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setFloat (int pos, float value) throws OrbException {
		logger.debug ("SetFloat "+pos+":"+value);
		try {
			pCall.setFloat (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Attribuer la valeur du parametre de type Float référencé par la 
	 * parametre ParamName.
	 * 
	 * @param paramName
	 * @param value
	 * @throws OrbException
	 */
	public void setFloat (String paramName, float value) throws OrbException {
		setFloat (getParamPos (paramName), value);
	}

	/**
	 * Attribuer la valeur du parametre de type String référencé par la 
	 * parametre POS.
	 * 
	 * @param pos position (starting from 1) du parametres pour lequel il faut 
	 * lui attribuer une valeur
	 * @param value valeur du parametre
	 */
	public void setString (int pos, String value) throws OrbException {
		logger.debug ("SetString "+pos+":"+value);
		try {
			pCall.setString (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Attribuer la valeur du parametre de type String referencé par la 
	 * parametre ParamName.
	 * 
	 * @param paramName
	 * @param value
	 * @throws OrbException
	 */
	public void setString (String paramName, String value) throws OrbException {
		setString (getParamPos (paramName), value);
	}

	/**
	 * Attribuer la valeur du parametre de type Date référencé par la 
	 * parametre POS.
	 * 
	 * @param pos position (starting from 1) du parametres pour lequel il faut 
	 * lui attribuer une valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setDate (int pos, Date value) throws OrbException {
		logger.debug ("SetDate "+pos+":"+value);
		try {
			pCall.setDate (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Attribuer la valeur du parametre de type Date referencé par la 
	 * parametre ParamName.
	 * 
	 * @param paramName
	 * @param value
	 * @throws OrbException
	 */
	public void setDate (String paramName, Date value) throws OrbException {
		setDate (getParamPos (paramName), value);
	}

	/**
	 * Attribuer la valeur du parametre de type Array referencé par la 
	 * parametre POS.
	 * 
	 * @param pos position (starting from 1) du parametres pour lequel il 
	 * faut lui attribuer une valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setArray (int pos, Array value) throws OrbException {
		// The log line calls toString, so a null array throws NullPointerException before the
		// driver is reached.
		logger.debug ("SetArray "+pos+":"+value.toString ());
		try {
			pCall.setArray (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Attribuer la valeur du parametre de type Array referencé par la 
	 * parametre ParamName.
	 * 
	 * @param paramName
	 * @param value
	 * @throws OrbException
	 */
	public void setArray (String paramName, Array value) throws OrbException {
		setArray (getParamPos (paramName), value);
	}

	/**
	 * Attribuer la valeur du parametre de type byte referencé par la 
	 * parametre POS.
	 * 
	 * @param pos position (starting from 1) du parametres pour lequel il 
	 * faut lui attribuer une valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setByte (int pos, byte value) throws OrbException {
		logger.debug ("SetByte "+pos+":"+value);
		try {
			pCall.setByte (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Attribuer la valeur du parametre de type byte referencé par la 
	 * parametre ParamName.
	 * 
	 * @param paramName
	 * @param value
	 * @throws OrbException
	 */
	public void setByte (String paramName, byte value) throws OrbException {
		setByte (getParamPos (paramName), value);
	}

	/**
	 * Attribuer la valeur du parametre de type byte[] (Array of Bytes) 
	 * referencé par la parametre POS.
	 * 
	 * @param pos position (starting from 1) du parametres pour lequel il faut 
	 * lui attribuer une valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setBytes (int pos, byte []value) throws OrbException {
		// Only the marker is logged, not the byte content.
		logger.debug ("SetBytes "+pos+": byte[]");
		try {
			pCall.setBytes (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Attribuer la valeur du parametre de type byte[] (Array of Bytes) referencé 
	 * par la parametre ParamName.
	 * @param paramName
	 * @param value
	 * @throws OrbException
	 */
	public void setBytes (String paramName, byte[] value) throws OrbException {
		setBytes (getParamPos (paramName), value);
	}
	
	/**
	 * Attribuer la valeur du parametre de type boolean referencée par la 
	 * parametre POS.
	 * 
	 * @param pos position (starting from 1) du parametres pour lequel il 
	 * faut lui attribuer une valeur
	 * @param value valeur du parametre
	 * @throws OrbException
	 */
	public void setBoolean (int pos, boolean value) throws OrbException {
		logger.debug ("SetBoolean "+pos+":"+value);
		try {
			pCall.setBoolean (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Set the designed parameter to the given input value.
	 *  
	 *@param paramName
	 *            the name of the parameter
	 *@param value
	 *            the parameter value
	 * @throws OrbException
	 */
	public void setBoolean (String paramName, boolean value) throws OrbException {
		setBoolean (getParamPos (paramName), value);
	}

	/**
	 * Set the designed parameter to the given input value.
	 *  
	 *@param pos
	 *            the index of the parameter
	 *@param value
	 *            the parameter value
	 * @throws OrbException
	 */
	public void setBigDecimal (int pos, BigDecimal value) throws OrbException{
		logger.debug ("setBigDecimal "+pos+":"+value);
		try {
			pCall.setBigDecimal (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Set the designed parameter to the given input value.
	 *  
	 *@param paramName
	 *            the name of the parameter
	 *@param value
	 *            the parameter value
	 * @throws OrbException
	 */
	public void setBigDecimal (String paramName, BigDecimal value) throws OrbException{
		setBigDecimal (getParamPos (paramName), value);
	}

	/**
	 * Set the designed parameter to the given input value.
	 *  
	 *@param pos
	 *            the index of the parameter
	 *@param value
	 *            the parameter value
	 * @throws OrbException
	 */
	public void setTime (int pos, Time value) throws OrbException{
		logger.debug ("setTime "+pos+":"+value);
		try {
			pCall.setTime (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Set the designed parameter to the given input value.
	 *  
	 *@param paramName
	 *            the name of the parameter
	 *@param value
	 *            the parameter value
	 * @throws OrbException
	 */
	public void setTime (String paramName, Time value) throws OrbException{
		setTime (getParamPos (paramName), value);
	}

	/**
	 * Set the designed parameter to the given input value.
	 *  
	 *@param pos
	 *            the index of the parameter
	 *@param value
	 *            the parameter value
	 * @throws OrbException
	 */
	public void setTimestamp (int pos, Timestamp value) throws OrbException{
		logger.debug ("setTimestamp "+pos+":"+value);
		try {
			pCall.setTimestamp (pos, value);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}
	
	/**
	 * Set the designed parameter to the given input value.
	 *  
	 *@param paramName
	 *            the name of the parameter
	 *@param value
	 *            the parameter value
	 * @throws OrbException
	 */
	public void setTimeStamp (String paramName, Timestamp value) throws OrbException{
		setTimestamp (getParamPos (paramName), value);
	}

	/**
	 * Set the designed parameter to the given Reader
	 * value.
	 * 
	 * @param pos
	 *            the index of the parameter
	 * @param value
	 *            the parameter value
	 * @throws OrbException
	 */
	public void setCharacterStream (int pos, String value) throws OrbException {
		logger.debug ("setCharacterStream "+pos+":"+value);
		try {
			// value must not be null. The length passed is the char count, so "abc" is sent with
			// length 3.
			StringReader reader = new StringReader (value);
			pCall.setCharacterStream (pos, reader, value.length ());
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}

	/**
	 * Set the designed parameter to the given input
	 * value.
	 * 
	 * @param paramName
	 *            the name of the parameter
	 * @param value
	 *            the parameter value
	 * @throws OrbException
	 */
	public void setCharacterStream(String paramName, String value) throws OrbException {
		setCharacterStream (getParamPos (paramName), value);
	}

	/**
	 * Set the value of a designed parameter using the java.sql.Types type. 
	 * The given Java object will be converted to the targetSqlType before 
	 * being sent to the database. 
	 * 
	 * Note that this method may be used to pass database-specific abstract 
	 * data types. This is done by using driver-specific Java types.
	 * 
	 *  @param value the object containing the input parameter value
	 *  @param typeSql The SQL type to be send to the database
	 * @throws OrbException
	 */
	public void setObject (int pos, Object value, int typeSql) throws OrbException {
		logger.debug ("setObject "+pos+":"+value);
		try {
			pCall.setObject (pos, value, typeSql);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetInParameter+e.getMessage (), e);
		}
	}
	
	/**
	 * Set the value of a designed parameter using the java.sql.Types type. 
	 * The given Java object will be converted to the targetSqlType before 
	 * being sent to the database. 
	 * 
	 * Note that this method may be used to pass database-specific abstract 
	 * data types. This is done by using driver-specific Java types.
     *
	 * @param paramName the name of parameter
	 * @param value the object containing the input parameter value
	 * @param typeSql The SQL type to be send to the database
	 * @throws OrbException
	 */
	public void setObject (String paramName, String value, int typeSql) throws OrbException {
		setObject (getParamPos (paramName), value, typeSql);
	}

	/**
	 * Affecte une valeur null à un paramètre de type sqlType.
	 */
	public void setNull (String paramName, int sqlType) throws OrbException {
		setNull (getParamPos (paramName), sqlType);
	}

	/**
	 * Affecte une valeur null à un paramètre de type sqlType.
	 */
	public void setNull (int pos, int sqlType) throws OrbException {
		logger.debug ("setNull "+pos);
		try {
			pCall.setNull (pos, sqlType);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetNull+e.getMessage (), e);
		}
	}

	/**
	 * Sets the limit for the maximum number of bytes that can be returned 
	 * for  columns of type BINARY, VARBINARY, LONGVARBINARY, CHAR, VARCHAR, 
	 * and  LONGVARCHAR fields. If the limit is exceeded, the excess data 
	 * is silently discarded. 
	 * 
	 * @param size the new max column size limit in bytes; zero means unlimited
	 * @throws OrbException
	 */
	public void setMaxFieldSize (int size) throws OrbException {
		logger.debug ("setMaxFieldSize "+size);
		try {
			pCall.setMaxFieldSize (size);
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorSetMaxFieldSize+e.getMessage (), e);
		}
	}

	/**
	 * Dispatches on the runtime class. An unlisted type is only logged and stays unbound. A null
	 * param reaches that branch and fails on getClass.
	 */
	private void setParam (int pos, Object param) throws OrbException {
		if (param instanceof Integer)
			this.setInt (pos, ((Integer)param).intValue ());
		else if (param instanceof Short)
			this.setShort (pos, ((Short)param).shortValue ());
		else if (param instanceof Double)
			this.setDouble (pos, ((Double)param).doubleValue ());
		else if (param instanceof Float)
			this.setFloat (pos, ((Float)param).floatValue ());
		else if (param instanceof String)
			this.setString (pos, (String)param);
		else if (param instanceof Date)
			this.setDate (pos, (Date)param);
		else if (param instanceof Array)
			this.setArray (pos, (Array) param);
		else if (param instanceof Byte)
			this.setByte (pos, ((Byte)param).byteValue ());
		else if (param instanceof Boolean)
			this.setBoolean (pos, ((Boolean)param).booleanValue ());
		else if (param instanceof BigDecimal)
			this.setBigDecimal (pos, (BigDecimal)param);
		else if (param instanceof java.sql.Time)
			this.setTime (pos, (Time)param);
		else if (param instanceof Timestamp)
			this.setTimestamp (pos, (Timestamp)param);
		else
			logger.debug ("SetUnknown "+param.getClass ().getName ()+" at "+pos+":"+param);
	}

	private void setParam (String paramName, Object param) throws OrbException {
		setParam (getParamPos (paramName), param);
	}
	/**
	 * Maps a Java value to the java.sql.Types code used for OUT registration. Byte maps to TINYINT.
	 * null and unlisted classes fall through to OTHER, because instanceof is false for null.
	 */
	private int java2sql (Object param) {
		if (param instanceof Integer)
			return Types.INTEGER;
		else if (param instanceof Short)
			return Types.SMALLINT;
		else if (param instanceof Double)
			return Types.DOUBLE;
		else if (param instanceof Float)
			return Types.FLOAT;
		else if (param instanceof String)
			return Types.VARCHAR;
		else if (param instanceof Date)
			return Types.DATE;
		else if (param instanceof Array)
			return Types.ARRAY;
		else if (param instanceof Byte)
			return Types.TINYINT;
		else if (param instanceof Boolean)
			return Types.BOOLEAN;
		else if (param instanceof BigDecimal)
			return Types.NUMERIC;
		else if (param instanceof java.sql.Time)
			return Types.TIME;
		else if (param instanceof Timestamp)
			return Types.TIMESTAMP;
		else if (param instanceof RowSet)
			return Types.REF;
		else
			return Types.OTHER;
	}

	/**
	 * Parameter names must directly follow their "?" in sqlCall. For "{call p(?a,?b)}" the tokens
	 * are "{call p(", "a," and "b)}", so "a" gives 1 and "b" gives 2, matching JDBC positions.
	 * StringTokenizer drops empty tokens, so text starting with "?" or holding "??" shifts the
	 * indices.
	 */
	private int getParamPos (String paramName) {
		int pos = 0;
		if (this.tabTokens == null) {
			StringTokenizer stoken = new StringTokenizer (sqlCall, "?");
			this.tabTokens = new String[stoken.countTokens ()];
			while (stoken.hasMoreTokens ()) {
				this.tabTokens [pos] = stoken.nextToken ();
				pos++;
			}
		}

		// The whole name must start the token: "a" matches "a," but not "ab,".
		for (pos = 0;pos < this.tabTokens.length;pos++) {
			if (this.tabTokens [pos].matches ("(?s)" + Pattern.quote (paramName) + "\\b.*"))
				return pos;
		}
		// -1 means no token starts with the name.
		return -1;
	}
	/**
	 * Enregistre le type de la valeur de sortie du parametre.
	 */
	public void registerOutParameter (int pos, int sqlType) throws OrbException{
		try {
			logger.info ("registerOutParameter "+pos+":"+sqlType);
			// The count grows before the driver call, so it also counts a registration the driver
			// rejects.
			numberOutParams++;
			pCall.registerOutParameter (pos, sqlType);
			// Position first, type second. execute reads them back in that order.
			colOutParams.add (new Integer (pos));
			colOutParams.add (new Integer (sqlType));
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorRegisterOutParameter+e.getMessage (), e);
		}
	}

	/**
	 * Enregistre le type de la valeur de sortie du parametre.
	 */
	public void registerOutParameter (String paramName, int sqlType) throws OrbException{
		registerOutParameter (getParamPos (paramName), sqlType);
	}

	/**
	 * Enregistre le nom et le type de la valeur de sortie du parametre.
	 */
	public void registerOutParameter (int pos, int sqlType, String typeName) throws OrbException{
		try {
			logger.info ("registerOutParameter "+pos+":"+sqlType+":"+typeName);
			numberOutParams++;
			pCall.registerOutParameter (pos, sqlType, typeName);
			colOutParams.add (new Integer (pos));
			colOutParams.add (new Integer (sqlType));
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorRegisterOutParameter+e.getMessage (), e);
		}
	}
	
	/**
	 * Enregistre le nom et le type de la valeur de sortie du parametre.
	 */
	public void registerOutParameter (String paramName, int sqlType, String typeName) throws OrbException{
		registerOutParameter (getParamPos (paramName), sqlType, typeName);
	}

	private boolean isAllResultsNull (Object[] results) {
		if (results == null)
			return true;
		else if (results.length == 0)
			return true;

		for (int r = 0;r < results.length;r++) {
			if (results[r] != null)
				return false;
		}
		return true;
	}
	/**
	 * Execute the stored procedure ou la fonction stockee.
	 * @throws OrbException 
	 */
	public Object [] execute () throws OrbException {
		// One slot per counted OUT registration, plus one. The last slot is never filled here and
		// stays null.
		Object [] results = new Object [numberOutParams+1];
		if (isProc)
			logger.info ("execute stored procedure : " + sqlCall);
		else
			logger.info ("execute stored function : " + sqlCall);
		try {
			pCall.execute ();
			if (! colOutParams.isEmpty ()) {
				int iObject = 0;
				// colOutParams holds pairs (position, sqlType)
				for (Iterator it = colOutParams.iterator ();it.hasNext ();) {
					int pos = ((Integer)it.next ()).intValue ();
					it.next ();
					Object objectOut = pCall.getObject (pos);
					// Values come back in registration order, not in parameter position order.
					results [iObject++] = objectOut;
				}
			}
			else
				logger.debug ("No results as arguments ");

			// The statement stays open while a result set is pending, so getNextFetch can read it.
			// The caller must then call close().
			if (pCall.getResultSet () == null) 
				pCall.close ();
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorExecuteCall+e.getMessage (), e);
		}
		return results;
	}

	/**
	 * Retourne les metadatas correspondant au ResultSet de la Stored Procedure
	 * @return
	 */
	public ResultSetMetaData getRSMD() {
		try {
			// execute closes a statement that has no result set.
			ResultSet rs = pCall.isClosed () ? null : pCall.getResultSet ();
			if (rs == null)
				return null;

			// Cached in procRsmd, because getNextFetch reads the column count from it.
			this.procRsmd = rs.getMetaData ();
			if (this.procRsmd == null)
				logger.error ("Get MetaData is not supported by this JDBC Driver.");

			return this.procRsmd;
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorExecuteCall+e.getMessage (), e);
		}
	}

	/**
	 * Obtenir la prochaine ligne du ResultSet sous la forme d'une liste 
	 * de valeurs
	 */
	public List<?> getNextFetch () {
		List list = new ArrayList ();
		try {
			// The first call after execute binds the result set and its metadata. null means there
			// is nothing to fetch.
			if (this.procRs == null) {
				this.procRs = pCall.isClosed () ? null : pCall.getResultSet ();
				if (this.procRs == null)
					return null;
				// Rec up resultset metadata
				getRSMD ();
				if (this.procRsmd == null)
					return null; 
			}
			// null also marks the end of the rows. Once exhausted, each later call returns null
			// again.
			if (! this.procRs.next ())
				return null;

			// JDBC columns are 1-based. The list holds one value per column, in column order.
			for (int col = 1;col <= this.procRsmd.getColumnCount ();col++)
				list.add (this. procRs.getObject (col));

			return list;
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorExecuteCall+e.getMessage (), e);
		}
	}
	
	/**
	 * Traiter le parametre de type OUT--> enregistrement du parametre et 
	 * stockage de sa valeur dans colOutResults.
	 * @param pos
	 * @param obj
	 * @throws OrbException
	 */
	public void setOut(int pos, Object obj) throws OrbException {
		// The OUT SQL type is derived from obj's class through java2sql. An Integer registers as
		// INTEGER, and null registers as OTHER.
		this.registerOutParameter (pos, this.java2sql (obj));
		this.colOutResults.add (obj);
	}

	public boolean isProc() {
		return isProc;
	}
	private void setProc(boolean isProc) {
		this.isProc = isProc;
	}
	
	/**
	 * ferme le ResultSet et la CallableStatement
	 * @throws OrbException 
	 */
	public void close() {
		try {
			// The result set is closed before its statement. If that close throws, pCall is left
			// open. Closing a statement that execute already closed has no effect.
			if (this.procRs != null) {
				this.procRs.close ();
			}
			if (pCall != null) {
				this.pCall.close ();
			}
		} catch (SQLException e) {
			throw OrbExceptionManager.createOrbException (EnumLogTrace.LogErrorExecuteCall+e.getMessage (), e);
		}
	}
}
