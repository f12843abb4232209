/*
 * Unchecked exception whose text form puts an error type before the message; only the
 * message-and-cause constructor logs, at debug level.
 */
package fr.brinelix.natorb;

import fr.natsystem.copyright.NsCopyright;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@NsCopyright

public class OrbException extends RuntimeException {
	private static final Log logger = LogFactory.getLog (OrbException.class);
	private static final long serialVersionUID = 1L;
	private String errorType = "";
	public OrbException() {
	}

	public OrbException(String message) {
		super (message);
	}

	public OrbException(Throwable cause) {
		super (cause);
	}

	public OrbException(String message, Throwable cause) {
		super (message, cause);
		logger.debug (message);
	}
	/**
	 * Unlike Throwable's default, no class name is added: with errorType empty this returns
	 * getMessage() alone, or "null" when there is no message.
	 */
	public String toString() {
		return errorType + getMessage ();
	}
}
