/*
 * Adapts either a JTA UserTransaction or a JPA EntityTransaction to the commit, rollback and
 * status calls of IGenericNatTransaction. The two setters keep at most one of the two fields
 * non-null. Every method checks the UserTransaction first and falls back to the EntityTransaction.
 * Any failure from the underlying call is rethrown as an OrbException whose message is a log
 * prefix followed by the cause's message.
 */
package fr.brinelix.natorb;

import fr.brinelix.natorb.log.EnumLogTrace;

import javax.persistence.EntityTransaction;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * This class NatEjb3Transaction is an encapsulator of a transaction under the Javax.persistence.Transaction for EJB3
 * This class overrides all methods of transaction.
 *
 */
class NatEjb3Transaction implements IGenericNatTransaction {

	/**
	 * Used only while myTrueEjb3UserTransaction is null, so one of the two setters must be called
	 * before commit, rollBack, isActive or getRollbackOnly.
	 */
	private EntityTransaction  myTrueEjb3EntityTransaction = null;
	
	private UserTransaction    myTrueEjb3UserTransaction   = null;

	public void commit() throws OrbException 
	{
		if (myTrueEjb3UserTransaction != null) 		
		{
			try {
				myTrueEjb3UserTransaction.commit();
			} catch (Exception ex) {
				throw OrbExceptionManager.createOrbException(EnumLogTrace.LogCommitTransaction+ex.getMessage(), ex);
			}
		}
		else {
			try {
				myTrueEjb3EntityTransaction.commit();
			} catch (Exception e) {
				throw OrbExceptionManager.createOrbException(EnumLogTrace.LogCommitTransaction+e.getMessage(), e);
			}
		}
	}

	public boolean isActive() throws OrbException  {
		if (myTrueEjb3UserTransaction != null) {
			try {
				// Only STATUS_ACTIVE counts, so a UserTransaction that is marked for rollback or
				// already completing reports false here.
				return (myTrueEjb3UserTransaction.getStatus() == Status.STATUS_ACTIVE);
			} catch (Exception ex) {
				throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorGetTransactionStatus+ex.getMessage(), ex);
			}
		}
		 
		return myTrueEjb3EntityTransaction.isActive();
		 
	 }

	public void rollBack() throws OrbException 
	{
		if (myTrueEjb3UserTransaction != null) 		
		{
			try {
				myTrueEjb3UserTransaction.rollback();
			} catch (Exception ex) {
				throw OrbExceptionManager.createOrbException(EnumLogTrace.LogRollBackTransaction+ex.getMessage(), ex);
			}
		}
		else {
			try {
				myTrueEjb3EntityTransaction.rollback();
			} catch (Exception e) {
				throw OrbExceptionManager.createOrbException(EnumLogTrace.LogRollBackTransaction+e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Clearing the other field keeps the two backends exclusive, so the setter called last decides
	 * which transaction commit and rollBack act on.
	 */
	public void setMyTrueEjb3Transaction(UserTransaction myTrueEjb3Transaction) {
		this.myTrueEjb3UserTransaction = myTrueEjb3Transaction;
		this.myTrueEjb3EntityTransaction = null;
	}

	public void setMyTrueEjb3Transaction(EntityTransaction myTrueEjb3Transaction) {
		this.myTrueEjb3EntityTransaction = myTrueEjb3Transaction;
		this.myTrueEjb3UserTransaction = null;
	}
	
	@Override
	public boolean getRollbackOnly() {
		if (myTrueEjb3UserTransaction != null) {
			try {
				return (myTrueEjb3UserTransaction.getStatus() == Status.STATUS_MARKED_ROLLBACK);
			} catch (Exception ex) {
				throw OrbExceptionManager.createOrbException(EnumLogTrace.LogErrorGetTransactionStatus+ex.getMessage(), ex);
			}
		}
		 
		return myTrueEjb3EntityTransaction.getRollbackOnly();
	}

}
