package fr.brinelix.natorb;

/**
 * This is a generic Jdbc exception. It does not include the specific types such
 * as "OrbJdbcException, OrbSqlException OrbIntegrityException,
 * OrbLockLevelException".
 * 
 */
class OrbGenericException extends OrbException {
	private static final long serialVersionUID = 1L;

	// Constructors
	// ------------------------------------------------------------------------------

	/**
	 * Default constructor (parameterless)
	 */
	public OrbGenericException() {
		super();
	}

	/**
	 * Constructor with a log error information message and a Throwable
	 * 
	 * @param message
	 *            The log error information message
	 * @param cause
	 *            The Throwable.
	 */
	public OrbGenericException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor with a log error information message
	 * 
	 * @param message
	 *            The log error information message
	 */
	public OrbGenericException(final String message) {
		super(message);
	}

	/**
	 * Constructor with a Throwable
	 * 
	 * @param cause
	 *            The Throwable.
	 */
	public OrbGenericException(final Throwable cause) {
		super(cause);
	}

	/**
	 * This method formats the error message.
	 * 
	 * @return error information message.
	 */
	public String toString() {
		// Generic Hibernate JDBC errors get this prefix in both toString and getMessage.
		return "Generic JDBC Error : " + super.toString();
	}

	/**
	 * This method retrieves the error message.
	 */
	public String getMessage() {
		// OrbHibExceptionManager builds this type for a GenericJDBCException that matched none of
		// the more specific checks before it.
		return "Generic JDBC Error : " + super.getMessage();
	}
}
