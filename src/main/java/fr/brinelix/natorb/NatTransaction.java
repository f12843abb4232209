package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;
import fr.brinelix.natorb.utils.NatOrbUtil;
import fr.natsystem.copyright.NsCopyright;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * transaction NatOrb
 */
@NsCopyright

public class NatTransaction {
	private static final Log logger = LogFactory.getLog (NatTransaction.class);
	private String typeOfSession;
	/**
	 * Transaction concrete correspondant au type de session
	 */
	public IGenericNatTransaction myIGenericNatTransaction;

	public NatTransaction () {
		super ();
	}

	/**
	 * Matching ignores case. A type other than Hibernate, JDO or EJB3 leaves
	 * myIGenericNatTransaction null, as does the no-arg constructor. The delegating methods then
	 * throw NullPointerException.
	 */
	public NatTransaction (String typeOfSession) {
		super ();

		this.setTypeOfSession (typeOfSession);
		if (EnumSessionType.HIBERNATE.equalsIgnoreCase (typeOfSession))
			this.myIGenericNatTransaction = new NatHibernateTransaction ();
		else if (EnumSessionType.JDO.equalsIgnoreCase (typeOfSession))
			this.myIGenericNatTransaction = new NatJdoTransaction ();

		// A separate if rather than another else, but the three names cannot both match, so at
		// most one branch applies.
		if (EnumSessionType.EJB3.equalsIgnoreCase (typeOfSession))
			this.myIGenericNatTransaction = new NatEjb3Transaction ();
	}

	/**
	 * Commiter une transaction
	 */
	public void commit () throws OrbException {
		// The guard skips building the message, including the session-name lookup, when debug is
		// off.
		if (logger.isDebugEnabled ())
			logger.debug (EnumLogTrace.LogCommitTransaction + toString ()+ " into : " + NatOrbUtil.getCurrentSessionName ());
		this.myIGenericNatTransaction.commit ();
	}

	/**
	 * Annuler une transaction
	 */
	public void rollBack () throws OrbException {
		if (logger.isDebugEnabled ())
			logger.debug (EnumLogTrace.LogRollBackTransaction + toString () + " into : " + NatOrbUtil.getCurrentSessionName ());
		this.myIGenericNatTransaction.rollBack ();
	}

	/**
	 * une transacion est elle active?
	 * 
	 * @return booleen
	 * @throws OrbException 
	 */
	public boolean isActive () throws OrbException {
		return this.myIGenericNatTransaction.isActive ();
	}
	/**
	 * @return renvoie le type de session(hibernate,jdo...) qui a ouvert cette transaction.
	 */
	public String getTypeOfSession() {
		return typeOfSession;
	}
	/** 
	 * fixe le type de session(hibernate,jdo...) qui va ouvrir cette transaction.
	 * @param string
	 */
	private void setTypeOfSession(String string) {
		typeOfSession = string;
	}
	/**
	 * Determine si l'unique resultat possible de la transaction est le 
	 * rollback
	 * @return boolean
	 */
	public boolean getRollbackOnly () {
		return this.myIGenericNatTransaction.getRollbackOnly ();
	}
}
