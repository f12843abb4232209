package fr.brinelix.natorb;

import fr.natsystem.copyright.NsCopyright;

/**
 * This class EnumSessionType is the enumeration of different technology (Hibernate on MySQL,
 * Jdo on Db4Db,Jpa on Oracle ...)
 * 
 */
@NsCopyright()
public class EnumSessionType {
	
	/**
	 * string value for Hibernate technology
	 */
	public static final String HIBERNATE = "Hibernate";
	/**
	 * string value for Jdo technology
	 */
	public static final String JDO = "JDO";
	/**
	 * string value for Ejb3 technology
	 */
	public static final String EJB3 = "EJB3";
	/**
	 * string value for Jpa technology
	 */
	public static final String JPA = "JPA";
    
}
