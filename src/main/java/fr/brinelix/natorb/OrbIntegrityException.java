package fr.brinelix.natorb;

/**
 * This ORM exception relates to integrity restrictions.
 * 
 *
 */
class OrbIntegrityException extends OrbException {
	private static final long serialVersionUID = 1L;

	// Constructors
	// ------------------------------------------------------------------------------

	/**
	 * Default constructor (parameterless).
	 */
	public OrbIntegrityException() {
		super();
	}

	/**
	 * Constructor with a log error information message 
	 * 
	 * @param message
	 *            Log error information message
	 */
	public OrbIntegrityException(final String message) {
		super(message);
	}

	/**
	 * Constructor with a Throwable.
	 * 
	 * @param cause
	 *            The Throwable.
	 */
	public OrbIntegrityException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor with a log error information message and a Throwable.
	 * 
	 * @param message
	 *            The log error information message.
	 * @param cause
	 *            The Throwable.
	 */
	public OrbIntegrityException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * This method formats the error message.
	 * 
	 * @return error information message
	 */
	public String toString() {
		// Built by OrbHibExceptionManager for a Hibernate ConstraintViolationException. The prefix
		// shows in both toString and getMessage.
		return "Integrity constraint violation Error : " + super.toString();
	}

	/**
	 * This method retrieves the error message.
	 */
	public String getMessage() {
		return "Integrity constraint violation Error : " + super.getMessage();
	}
}
