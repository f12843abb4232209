package fr.brinelix.natorb;

import fr.natsystem.copyright.NsCopyright;

/**
 * This interface IGenericNatTransaction is an encapsulator of transaction for
 * different technology (Hibernate on MySQL, Jdo on Db4Db,Jpa on
 * Oracle ...). This interface provides a methods management of transaction.
 * 
 */
@NsCopyright()
public interface IGenericNatTransaction {
			
	/**
	 * This method commits the Transaction.
	 * 
	 * @exception OrbException if an error occurs.
	 * 
	 */
	public void commit() throws  OrbException;
	
	/**
	 * This method RollBacks the Transaction.
	 * 
	 * @exception OrbException if an error occurs.
	 */
	public void rollBack() throws OrbException;
	
	/**
	 * Declares OrbException, unlike a plain getter, because it may query the underlying
	 * transaction.
	 */
	boolean isActive() throws OrbException;
	
	/**
	 * True when the transaction has been marked so that it can only be rolled back.
	 */
	boolean getRollbackOnly() throws OrbException;
}
