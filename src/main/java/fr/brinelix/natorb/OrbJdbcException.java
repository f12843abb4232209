package fr.brinelix.natorb;

/**
 * This is an exception used in ORM environments where there is no connection
 * with the data source.
 * 
 *
 */
class OrbJdbcException extends OrbException {
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor (parameterless)
	 */
	public OrbJdbcException() {
		super();
	}

	/**
	 * This method formats the error message.
	 * 
	 * @return The error information message.
	 */
	public String toString() {
		// Built by OrbHibExceptionManager for a Hibernate JDBCConnectionException. The same prefix
		// is added in getMessage.
		return "JDBC communication Error : " + super.toString();
	}

	/**
	 * Constructor with a message and a Throwable
	 * 
	 * @param message
	 *            Log error information message.
	 * @param cause
	 *            The Throwable.
	 */
	public OrbJdbcException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor with a log error information message. 
	 * 
	 * @param message
	 *            log error information message.
	 */
	public OrbJdbcException(final String message) {
		super(message);
	}

	/**
	 * Constructor with a Throwable
	 * 
	 * @param cause
	 *            The Throwable.
	 */
	public OrbJdbcException(final Throwable cause) {
		super(cause);
	}

	/**
	 * This method retrieves the error message.
	 */
	public String getMessage() {
		return "JDBC communication Error : " + super.getMessage();
	}
}
