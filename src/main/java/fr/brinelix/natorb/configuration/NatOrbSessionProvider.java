package fr.brinelix.natorb.configuration;

import fr.brinelix.natorb.NatOrbSession;

/**
 * Description : gives access to a NatOrbSession
 *
 */
public interface NatOrbSessionProvider {
	
	/**
	 * Returns a session for this provider. Implementations decide whether each call builds a new
	 * session or reuses one.
	 */
	NatOrbSession getSession() ;
	
	String getSessionType() ;
	
	String getSessionName() ;

}
