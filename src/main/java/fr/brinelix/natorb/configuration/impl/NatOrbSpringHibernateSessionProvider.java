/*
 * Implements the session provider interface with all three methods returning null, so it yields no
 * session, no session type and no session name.
 */
package fr.brinelix.natorb.configuration.impl;

import fr.brinelix.natorb.NatOrbSession;
import fr.brinelix.natorb.configuration.NatOrbSessionProvider;

public class NatOrbSpringHibernateSessionProvider implements NatOrbSessionProvider {

	@Override
	public NatOrbSession getSession() {
		return null;
	}

	@Override
	public String getSessionType() {
		return null;
	}

	@Override
	public String getSessionName() {
		return null;
	}

}
