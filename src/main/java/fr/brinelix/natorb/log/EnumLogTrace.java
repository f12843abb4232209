/*
 * Collects the fixed text of the ORB's trace and error log messages as public static final String
 * constants, in three groups: core session messages, transaction and query messages, and error
 * messages. The class holds no state and has no methods. Each value is a compile-time constant, so
 * Java copies it into every class that reads it, and a changed value shows up there only after
 * those classes are recompiled.
 */
package fr.brinelix.natorb.log;

import fr.natsystem.copyright.NsCopyright;

/**
 * Description : Définition de la base des messages de trace<br/>
 *
 */
@NsCopyright
public class EnumLogTrace {

    //! Trace des fonctionnalités centrales du Nat ORB

    public static final String LogNatOrb = " *** Nat ORB *** ";
    /**
     * Most prefixes end with a colon and a space, so text appended after them reads as label and
     * value; for example, this prefix followed by "main" gives "Creation of the session : main".
     */
    public static final String LogCreateSession = "Creation of the session : ";
    /**
     * Prefixes ending in a plain space, such as this one, put appended text right after the words
     * with no colon between them.
     */
    public static final String LogSetFirst = "SetFirst ";
    public static final String LogReadConfigureDefaultSession = "Read and configure the default Session ";
    public static final String LogReadConfigureSession = "Read and configure Session : ";
    public static final String LogReadTypeOfSession = "Type of Session : ";
    public static final String LogReadNameOfSession = "Name of Session : ";
    public static final String LogSetRange = "SetRange : ";

    //! Trace des fonctionnalités des transactions

    public static final String LogBeginTransaction = "Creation of transaction " + ", session : ";
    /**
     * The three query prefixes differ only in the kind of query named, JPQL, native or named, so
     * log output tells them apart by that word alone.
     */
    public static final String LogCreateQuery = "Create JPQL query : ";
    public static final String LogCreateNativeQuery = "Create Native query : ";
    public static final String LogCeateNamedQuery = "Create named query : ";
    public static final String LogExecuteQuery = "Execute query : ";
    public static final String LogInsertElement = "Insert transaction : ";
    public static final String LogUpdateElement = "Update transaction : ";
    public static final String LogDeleteElement = "Delete transaction : ";
    public static final String LogSearchObject = "Searching element : ";
    public static final String LogAddParameter = "Add parameter : ";
    /**
     * The commit and rollback prefixes end in a plain space rather than a colon, unlike the
     * insert, update and delete prefixes above.
     */
    public static final String LogCommitTransaction = "Commit transaction ";
    public static final String LogRollBackTransaction = "RollBack transaction ";
 
    //! Nat ORB Error information

    public static final String LogErrorCreateQuery = "Error in the creation of query : ";
    public static final String LogErrorInitORB = "Error during initialisation of the natorb ";
    public static final String LogErrorCreateSession = "Error while creating session ";
    public static final String LogAddLidoHints = "Add the default-fetch-group parameter ";
    public static final String LogErrorCreateSessionFactory = "Cannot create session factory ";
    public static final String LogErrorCreateTransaction = "Error in the creation of transaction : ";
    public static final String LogErrorExecuteQuery = "Error in NatQuery Execution ";
    /**
     * The text of this constant describes an error during session creation, so log searches should
     * match on that text rather than on the constant's name.
     */
    public static final String LogErrorParameters = "Error in the creation of the session : ";
    public static final String LogCloseSession = "Close session : ";
    public static final String LogCannotCreateDocumentBuilder = "Cannot create Document builder : ";
    public static final String LogErrorDeleteTransaction = "Error in delete transaction : ";
    public static final String LogErrorInsertTransaction = "Error in insert transaction : ";
    public static final String LogErrorUpdateTransaction = "Error in update transaction : ";
    public static final String LogErrorSaveOrUpdateElement = "Error in saveOrUpdate transaction : ";
    public static final String LogErrorSearchObject = "Error in find object : ";
    public static final String LogErrorCloseSession = "Error in close session : ";
    public static final String LogErrorCommitTransaction = "Error in commit transaction : ";
    public static final String LogErrorRollBackTransaction = "Error in rollBack transaction : ";
    /**
     * The configuration file name Nat_ORB.xml is written into the message itself, so a change to
     * that name must be made here as well.
     */
    public static final String LogErrorFileNotFound = "Configuration file Nat_ORB.xml does not exist ";
    public static final String LogErrorFileNotValid = "Configuration file does not valid ";
    /**
     * This message and LogErrorNoSessionParam both end with a colon, so the session name that was
     * looked up can follow each of them.
     */
    public static final String LogErrorSessionNotExist = "The session does not exist : ";
    public static final String LogErrorSqlCall = "Error in execution of an Sql Call ";
    public static final String LogSqlCall = "Executing an Sql Call ";
    
    /**
     * The getCount and uniqueResult error prefixes end in a plain space, so any detail appended to
     * them follows without a colon.
     */
    public static final String LogErrorGetCount = "Error in execution of a getCount ";
    
    public static final String LogErrorUniqueResult = "Error in execution of uniqueResult ";

    public static final String LogErrorGetOrbObjectId = "Error while getting OrbObjectId ";
    /**
     * This trace prefix for object ids ends in a plain space, while the reattach and detach traces
     * end with a colon for the object.
     */
    public static final String LogGetOrbObjectId = "Geting Object Id ";
    public static final String LogReattachOrbObject = "Reattaching Object : ";
    public static final String LogErrorReattachOrbObject = "Error while reattaching orbObject ";
    public static final String LogErrorDetachOrbObject = "Error while detaching orbObject ";
    public static final String LogErrorCreateNatSPQuery = "Error in createNatSPQuery ";
    public static final String LogErrorSetInParameter = "Error while setting IN parameter ";
    public static final String LogErrorExecuteCall = "Error while executing call ";
    public static final String LogErrorRegisterOutParameter = "Error while regitering OUT parameter ";
    public static final String LogErrorSetNull = "Error while setting a Null object ";
    public static final String LogErrorSetMaxFieldSize = "Error while setting Max Field Size ";
	/**
	 * The remaining constants follow the same convention: a colon when a value such as an entity,
	 * object or session is expected after the text, a plain space otherwise.
	 */
	public static final String LogErrorConfigDbFile = "Error during the configuration of the DataBase file ";
	public static final String LogErrorNoSessionParam = "No definition for this session : ";
	public static final String LogErrorFieldNotFound = "Can't find this field ";
	public static final String LogErrorCannotFindDocument = "Can't find this document : ";
	
	/**
	 * The lock and unlock error texts end in a plain space, with no colon, before any appended
	 * detail.
	 */
	public static final String LogErrorLock = "Error while locking the entity ";
	public static final String LogErrorUnLock = "Error while removing the lock ";

	public static final String LogDetachOrbObject = "Detaching object : ";

	public static final String LogSaveOrUpdateElement = "Save Or Update transaction : ";

	public static final String LogErrorRefreshObject = "Error while refreshing object : ";

	public static final String LogErrorFlushSession = "Error while flushing session : ";

	/**
	 * Like the refresh and flush errors before it, this prefix ends with a colon so the session or
	 * object concerned can follow it.
	 */
	public static final String LogErrorGetTransactionStatus = "Error while getting transaction status : ";
    
}
