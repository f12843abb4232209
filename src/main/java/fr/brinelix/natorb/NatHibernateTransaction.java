/*
 * Forwards commit, rollback and the active check to a Hibernate Transaction supplied through
 * setMyTrueHibernateTransaction, which must be called first. A HibernateException is rethrown as
 * an OrbException.
 */
package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;

import org.hibernate.HibernateException;
import org.hibernate.Transaction;

/**
 * This class NatHibernateTransaction is an encapsulator of a transaction under the Hibernate technology.
 * This class overides all methods of transaction.
 *
 */
class NatHibernateTransaction implements IGenericNatTransaction
{
	private Transaction myTrueHibernateTransaction;
	
	public void commit() throws OrbException 
	{
		try {
			// The message joins a log prefix with the Hibernate message; exceptions other than
			// HibernateException pass through unwrapped.
			myTrueHibernateTransaction.commit();
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorCommitTransaction+ex.getMessage(), ex);
		}		
	}		

	public void rollBack() throws OrbException 
	{
		try {
			myTrueHibernateTransaction.rollback();
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorRollBackTransaction+ex.getMessage(), ex);
		}
	}
	
	public Transaction  getMyTrueHibernateTransaction() { return myTrueHibernateTransaction; }
	
	public void setMyTrueHibernateTransaction( Transaction  transaction) 
	{ 
		// Replaces any previous transaction; commit, rollBack and isActive then act on this one.
		myTrueHibernateTransaction = transaction; 
	}
	
	 public boolean isActive() throws OrbException {
		try {
			return myTrueHibernateTransaction.isActive();
		} catch (HibernateException ex) {
			throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorCommitTransaction, ex);
		}
	 }

	@Override
	public boolean getRollbackOnly() throws OrbException {		
		// Returns a constant false; the wrapped Transaction is not queried.
		return false;
	}

}
