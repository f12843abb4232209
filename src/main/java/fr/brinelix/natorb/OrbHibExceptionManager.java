package fr.brinelix.natorb;

import java.sql.SQLException;

import org.hibernate.JDBCException;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.exception.SQLGrammarException;

/**
 * This class is used to handle access exceptions in an ORM (Hibernate etc.)
 * environment.
 * 
 * 
 */
public class OrbHibExceptionManager extends OrbExceptionManager {
	/**
	 * This method creates an OrbException and stores SQL error details. It
	 * also redefines specific JDBC exception messages.
	 * 
	 * @param message
	 *            The log error information message
	 * @param cause
	 *            The SQLException.
	 * @param logMessage
	 *            The log error information message.
	 * @return OrbException an ORM exception.
	 */
	public static OrbException createOrbException(final String message,
			final Throwable cause, final String logMessage) {
		OrbException ex = null;
		// Each Hibernate subtype maps to its own Orb exception. Any other throwable, including
		// other JDBCException subclasses, becomes a plain OrbException.
		if (cause instanceof JDBCConnectionException) {
			ex = new OrbJdbcException(logMessage, cause);
		} else if (cause instanceof SQLGrammarException) {
			ex = new OrbSqlException(logMessage, cause);
		} else if (cause instanceof ConstraintViolationException) {
			ex = new OrbIntegrityException(logMessage, cause);
		} else if (cause instanceof LockAcquisitionException) {
			ex = new OrbLockLevelException(logMessage, cause);
		} else if (cause instanceof GenericJDBCException) {
			ex = new OrbGenericException(logMessage, cause);
		} else {
			ex = new OrbException(logMessage, cause);
		}
		return ex;
	}

	/**
	 * This method retrieves the JDBC exception from an ORM exception.
	 * 
	 * @param cause
	 *            The exception.
	 * @return The JDBC exception.
	 */
	public static SQLException getJDBCException(final Throwable cause) {
		SQLException jdbcException = null;
		// Returns null for anything that is not a Hibernate JDBCException, so callers must check
		// for null.
		if (cause instanceof JDBCException) {
			jdbcException = ((JDBCException) cause).getSQLException();
		}
		return jdbcException;
	}

	/**
	 * This method formats the error message for the ORM JDBC Exceptions.
	 * 
	 * @param errorData
	 *            The error data to update.
	 * @param th
	 *            The Throwable.
	 * @param msg
	 *            The error information message.
	 * @return The updated error data.
	 */
	public static ErrorClass storeErrorData(final ErrorClass errorData,
			final Throwable th, final String msg) {
		// Non-JDBC throwables leave errorData exactly as it was passed in.
		if (th instanceof JDBCException) {
			// As in OrbExceptionManager, a positive driver code is made negative.
			int errorCode = ((JDBCException) th).getErrorCode();
			errorData.setCODE(errorCode > 0 ? -errorCode : errorCode);
			errorData.setERRMSG(msg + ": "
					+ ((JDBCException) th).getSQLException().getMessage());
		}
		return errorData;
	}
}
