package fr.brinelix.natorb;

/**
 * This ORM exception relates to lock level inconsistencies.
 * 
 *
 */
class OrbLockLevelException extends OrbException {
	private static final long serialVersionUID = 1L;

	// Constructors
	// ------------------------------------------------------------------------------

	/**
	 * Default constructor (parameterless).
	 */
	public OrbLockLevelException() {
		super();
	}

	/**
	 * Constructor with a log error information message 
	 * 
	 * @param message
	 *            log error information message
	 */
	public OrbLockLevelException(final String message) {
		super(message);
	}

	/**
	 * Constructor with a Throwable.
	 * 
	 * @param cause
	 *            The Throwable.
	 */
	public OrbLockLevelException(final Throwable cause) {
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
	public OrbLockLevelException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * This method formats the error message.
	 * 
	 * @return error information message
	 */
	public String toString() {
		// Built by OrbHibExceptionManager for a Hibernate LockAcquisitionException. The prefix is
		// the same in getMessage.
		return "Acquiring a lock level is necessary to perform the requested operation : "
				+ super.toString();
	}

	/**
	 * This method retrieves the error message.
	 */
	public String getMessage() {
		return "Acquiring a lock level is necessary to perform the requested operation : "
				+ super.getMessage();
	}
}
