package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;
import fr.brinelix.natorb.utils.NatOrbUtil;
import fr.natsystem.copyright.NsCopyright;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to manage JDBC errors that can occur during the execution
 * of SQL commands. For all SQL exceptions that occur during the execution of an
 * SQL command, it retrieves the error type, the SQLCODE and the SQLSTATE and
 * translates them into Orb error types.
 */
@NsCopyright
public class OrbExceptionManager {
	private static final Log logger = LogFactory
			.getLog(OrbExceptionManager.class);

	private static final String NoError = "No error found";

	// SQL code related to error table: the messages of the last error only
	private static List<String> errorTable = Collections.synchronizedList(new ArrayList<String>()); // errors table

	// SQL code
	private static int sqlError = 0;

	// SQL State
	private static String sqlState = "";

	/**
	 * Non-static ErrorClass needs an enclosing instance, so this instance exists only to let the
	 * static methods create ErrorClass objects.
	 */
	private static OrbExceptionManager _dummy = new OrbExceptionManager();

	/**
	 * Internal class used for setting and providing ORB error details.
	 */
	protected class ErrorClass {
		private byte SEVERITY;
		private int CODE;
		private String ERRMSG;

		public byte getSEVERITY() {
			return SEVERITY;
		}

		public void setSEVERITY(byte severity) {
			SEVERITY = severity;
		}

		public int getCODE() {
			return CODE;
		}

		public void setCODE(int code) {
			CODE = code;
		}

		public String getERRMSG() {
			return ERRMSG;
		}

		public void setERRMSG(String errmsg) {
			ERRMSG = errmsg;
		}
	}

	/**
	 * Keyed by session name. Each session keeps only its last error, which later store calls
	 * overwrite and clearErrors removes.
	 */
	private static Map<String, ErrorClass> errorsTable = Collections.synchronizedMap(new HashMap<String, ErrorClass>());

	/**
	 * This method creates an OrbException and stores SQL error details.
	 *
	 * @param SqlError
	 *            represents the SQL error code.
	 * @param sqlErrMsg
	 *            represents the log error information message.
	 * @return OrbException
	 */
	public static OrbException createOrbException(final int SqlError,
			final String sqlErrMsg) {
		// The per-session record is written before the exception is built, so getErrorCode sees
		// this code even if the caller never throws.
		storeErrorData(SqlError, sqlErrMsg);
		return new OrbException(sqlErrMsg);
	}

	/**
	 * This method creates an OrbException and stores SQL error details. It
	 * also redefines specific JDBC exception messages.
	 *
	 * @param message
	 *            The log error information message
	 * @param cause
	 *            The SQLException..
	 * @return OrbException
	 */
	public static OrbException createOrbException(final String message,
			Throwable cause) {

		OrbException ex = null;
		errorTable.clear();

		final String logMessage = EnumLogTrace.LogNatOrb + message;

		// Records the original throwable before the RuntimeException branch below may replace
		// cause with a nested SQLException.
		storeErrorData(logMessage, cause);

		final String sessionName = NatOrbUtil.getCurrentSessionName();

		// get the session type
		final String sessionType = NatOrbSessionManager
				.getSessionType(sessionName);

		if (EnumSessionType.HIBERNATE.equals(sessionType)) {
			// Create an ORM hibernate exception.
			ex = OrbHibExceptionManager.createOrbException(message, cause,
					logMessage);
		} else if (cause instanceof SQLException) {
			// Create an ORM JDBC exception.
			ex = new OrbException(logMessage, cause);
		} else if (cause instanceof RuntimeException) {
			// search if inner exception is SQLException
			Throwable cc = cause.getCause();
			// Stops at the end of the chain or at a throwable that is its own cause. The first
			// SQLException found replaces cause.
			while (cc != null && cc.getCause() != cc) {
				if (cc instanceof SQLException) {
					cause = cc;
					break;
				}
				cc = cc.getCause();
			}
			ex = new OrbException(logMessage, cause);
			// The -1 here is provisional. If the unwrapped cause is an SQLException, the block
			// below overwrites it with the driver code.
			sqlError = -1;
			errorTable.add(cause.getMessage());
		} else {
			ex = new OrbException(logMessage, cause);
			sqlError = -1;
			// With no cause, the message itself is recorded.
			errorTable.add(cause != null ? cause.getMessage() : message);
		}

		// Hibernate exceptions carry their SQLException inside. If none is found, sqlError and
		// sqlState keep their earlier values.
		if (cause != null && cause.getClass().getName().startsWith("org.hibernate.")) {

			final SQLException jdbcException = OrbHibExceptionManager
					.getJDBCException(cause);

			if (jdbcException != null) {
				int errorCode = jdbcException.getErrorCode();
				// Driver codes are made negative so that errors are never positive: 1062 becomes
				// -1062, and 0 stays 0.
				if (errorCode > 0) {
					errorCode *= -1;
				}
				sqlError = errorCode;
				errorTable.add(jdbcException.getMessage());
				sqlState = jdbcException.getSQLState();
			}
		} else {
			if (cause instanceof SQLException) {
				int errorCode = ((SQLException) cause).getErrorCode();
				if (errorCode > 0) {
					errorCode *= -1;
				}
				sqlError = errorCode;
				errorTable.add(cause.getMessage());
				sqlState = ((SQLException) cause).getSQLState();
			}
		}

		if (logger.isDebugEnabled() && cause != null) {
			logger.debug("Orb Exception : " + cause.getClass().getName());
			logger.debug("sqlcode: " + sqlError + ", sqlstate: " + sqlState
					+ ", message: " + cause.getMessage());
		}

		return ex;
	}

	/**
	 * This method creates an OrbException and stores the ORB error.
	 *
	 * @param logError
	 *            The ORB log error information message.
	 * @return OrbException
	 */
	public static OrbException createOrbException(final String logError) {
		// Only the shared list is updated. The per-session record is untouched, so getErrorCode
		// still returns the previous value.
		errorTable.clear();
		errorTable.add(logError);
		return new OrbException(EnumLogTrace.LogNatOrb + logError);
	}

	/**
	 * This method stores error information related to the current session
	 * (error code and error message).
	 *
	 * @param msg
	 *            The error message.
	 * @param th
	 *            The Throwable.
	 */
	private static void storeErrorData(final String msg, final Throwable th) {

		final String sessionName = NatOrbUtil.getCurrentSessionName();
		final String sessionType = NatOrbSessionManager
				.getSessionType(sessionName);

		// An existing entry is reused. Fields not set below keep their old values, such as
		// SEVERITY when th is null.
		ErrorClass errorData = errorsTable.get(sessionName);
		if (errorData == null) {
			errorData = _dummy.new ErrorClass();
		}

		if (th == null) {
			// -32000 marks a call with no throwable. -32001 further down marks a throwable that is
			// neither SQL nor persistence related.
			errorData.setCODE(-32000);
			errorData.setERRMSG(msg);
		} else {
			// SQLWarning extends SQLException, so warnings also take the SQLException branch
			// below. Severity 1 is what tells them apart.
			if (th instanceof SQLWarning) {
				errorData.setSEVERITY((byte) 1);
			} else {
				errorData.setSEVERITY((byte) 0);
			}

			// Checked before the session type, so a raw SQLException keeps its negated driver code
			// even in a Hibernate session.
			if (th instanceof SQLException) {
				int errorCode = ((SQLException) th).getErrorCode();
				if (errorCode > 0) {
					errorCode *= -1;
				}
				errorData.setCODE(errorCode);
				errorData.setERRMSG(msg + ": "
						+ ((SQLException) th).getMessage());
			} else if (EnumSessionType.HIBERNATE.equals(sessionType)) {
				// If th is not a Hibernate JDBCException, the delegate leaves CODE and ERRMSG
				// unchanged.
				errorData = OrbHibExceptionManager.storeErrorData(errorData,
						th, msg);
			} else if (th instanceof PersistenceException) {
				// Default used when no SQLException is found in the cause chain.
				errorData.setCODE(-1);
				errorData.setERRMSG(msg + ": " + th.getMessage());
				// Look for an inner SQLException to report its code and message
				Throwable t = th.getCause();
				while (t != null && t.getCause() != t) {
					if (t instanceof SQLException) {
						int errorCode = ((SQLException) t).getErrorCode();
						if (errorCode > 0) {
							errorCode *= -1;
						}
						errorData.setCODE(errorCode);
						errorData.setERRMSG(msg + ": "
								+ ((SQLException) t).getMessage());
						break;
					}
					t = t.getCause();
				}
			} else {
				errorData.setCODE(-32001);
				errorData.setERRMSG(msg + ": " + th.getMessage());
			}
		}

		errorsTable.put(sessionName, errorData);
	}

	/**
	 * Store the error information related to the current session (error code
	 * and error message).
	 *
	 * @param sqlError
	 *            The error code.
	 * @param sqlErrMsg
	 *            The error message.
	 */
	private static void storeErrorData(final int sqlError, final String sqlErrMsg) {

		final String sessionName = NatOrbUtil.getCurrentSessionName();

		ErrorClass errorData = errorsTable.get(sessionName);
		if (errorData == null) {
			errorData = _dummy.new ErrorClass();
		}

		// A negative code is an error (severity 0). Zero or a positive code is a warning (severity
		// 1): -803 gives 0, and 100 gives 1.
		errorData.setSEVERITY(sqlError < 0 ? (byte) 0 : (byte) 1);
		errorData.setCODE(sqlError);
		errorData.setERRMSG(sqlErrMsg);
		errorsTable.put(sessionName, errorData);
	}

	/**
	 * This method retrieves the error code of the last session operation.
	 *
	 * @param sessionName
	 *            The session name.
	 * @return The error code.
	 */
	public static int getErrorCode(final String sessionName) {
		final ErrorClass errorData = errorsTable.get(sessionName);
		// 0 means no error is recorded for that session.
		return errorData != null ? errorData.getCODE() : 0;

	}

	/**
	 * This method retrieves the error message associated with the last
	 * operation of the current session.
	 *
	 * @param sessionName
	 *            The session name.
	 * @return The error message.
	 */
	public static String getErrorMessage(final String sessionName) {
		final ErrorClass errorData = errorsTable.get(sessionName);
		// NoError is returned when the session has no record.
		return errorData != null ? errorData.getERRMSG() : NoError;
	}

	/**
	 * This method retrieves the error code of the last operation of the current
	 * session.
	 *
	 * @return The error code.
	 */
	public static int getErrorCode() {
		return getErrorCode(NatOrbUtil.getCurrentSessionName());

	}

	/**
	 * This method retrieves the error message associated with the last
	 * operation of the current session.
	 *
	 * @param errorCode
	 *            The error number.
	 * @return The error message.
	 */
	public static String getErrorMessage(final int errorCode) {
		// errorCode is ignored; the message comes from the current session's record.
		return getErrorMessage(NatOrbUtil.getCurrentSessionName());
	}

	/**
	 * This method clears the error table of the last operation of the given
	 * session.
	 * 
	 * @param sessionName
	 *            The session name.
	 */
	public static void clearErrors(final String sessionName) {
		// After removal, getErrorCode returns 0 and getErrorMessage returns NoError for this
		// session.
		final ErrorClass errorData = errorsTable.get(sessionName);
		if (errorData != null) {
			errorsTable.remove(sessionName);
		}
	}

	/**
	 * This method clears the error table of the last operation of the current
	 * session.
	 */
	public static void clearErrors() {
		clearErrors(NatOrbUtil.getCurrentSessionName());
	}

}
