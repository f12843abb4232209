package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of NatTransaction interface for the JDO plugin. Provide methods
 * for committing a transaction.
 */
class NatJdoTransaction implements IGenericNatTransaction {
	/** Logger interface from Commons Logging */
	private final static Log logger = LogFactory
			.getLog(NatJdoTransaction.class);

	/** The transaction from jdo connexion */

	private javax.jdo.Transaction myTrueJdoTransaction;

	/**
	 * Commit the jdo transaction
	 * 
	 * @throws OrbException
	 *             throwed by the plugin.
	 */
	public void commit() throws OrbException {
		try {
			// Any exception is wrapped, runtime ones included, so a missing transaction surfaces
			// as an OrbException too.
			myTrueJdoTransaction.commit();
		} catch (Exception ex) {
			throw new OrbException(
					EnumLogTrace.LogErrorCommitTransaction + ex.getMessage(), ex);
		}
	}

	/**
	 * Roll back the jdo transaction
	 */
	public void rollBack() {
		try {
			// Never throws: a failed rollback is only logged at info level, so callers cannot
			// detect it.
			myTrueJdoTransaction.rollback();
		} catch (Exception ex) {
			logger.info(EnumLogTrace.LogErrorRollBackTransaction + ex.getMessage());
		}
	}

	public boolean isActive() {
		return myTrueJdoTransaction.isActive();
	}

	/**
	 * Internal use : Set the JDO Transaction inside Our Generic NatJdoTransaction
	 * @param transaction (javax.jdo.Transaction)
	 */
	public void setMyTrueJdoTransaction(javax.jdo.Transaction transaction) {
		myTrueJdoTransaction = transaction;
	}

	public boolean getRollbackOnly() throws OrbException {
		return false;
	}
}// Class
