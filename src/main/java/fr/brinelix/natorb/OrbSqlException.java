package fr.brinelix.natorb;

/**
 * This is an exception used in ORM environments which relates to SQL grammar or
 * syntax.
 * 
 *
 */
class OrbSqlException extends OrbException {

	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor (parameterless).
	 */
	public OrbSqlException() {
		super();
	}

	/**
	 * Constructor with a message and a Throwable
	 * 
	 * @param message
	 *            The log error information message.
	 * @param cause
	 *            The Throwable.
	 */
	public OrbSqlException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor with a log error information message
	 * 
	 * @param message
	 *            log error information message.
	 */
	public OrbSqlException(final String message) {
		super(message);
	}

	/**
	 * Constructor with a Throwable.
	 * 
	 * @param cause
	 *            The Throwable.
	 */
	public OrbSqlException(final Throwable cause) {
		super(cause);
	}

	/**
	 * This method formats the error information message.
	 * 
	 * @return error message.
	 */
	public String toString() {
		// Built by OrbHibExceptionManager for a Hibernate SQLGrammarException. The same prefix is
		// added in getMessage.
		return "SQL Grammar or syntax Error : " + super.toString();
	}

	/**
	 * This method retrieves the error information message.
	 * 
	 * @return error information message.
	 */
	public String getMessage() {
		return "SQL Grammar or syntax Error : " + super.getMessage();
	}
}
