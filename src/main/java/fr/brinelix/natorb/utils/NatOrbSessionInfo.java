package fr.brinelix.natorb.utils;

import fr.brinelix.natorb.EnumSessionType;

import java.io.Serializable;

/**
 * Description : Caractéristiques des sessions du Nat Orb
 *
 */
public class NatOrbSessionInfo implements Serializable {

	/**
	 * serialVersion
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fields start as "" rather than null, so getXmlSession writes empty attributes when a value
	 * was never set.
	 */
	private String sessionName = "";
	private String sessionType = "";
	private String sessionResource = "";
	private String sessionUnitName = "";
	private String sessionEntityManagerLifeCycle = "";
	/**
	 * Permet de récupérer le nom de la session.
	 */
	public String getSessionName() {
		return sessionName;
	}
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	/**
	 * Permet de récupérer le type de la session (pour mémoire).
	 */
	public String getSessionType() {
		return sessionType;
	}
	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	/**
	 * Permet de récupérer le nom de fichier de la ressource d'accès à la base.
	 */
	public String getSessionResource() {
		return sessionResource;
	}
	public void setSessionResource(String sessionResource) {
		this.sessionResource = sessionResource;
	}

	/**
	 * Permet de récupérer le nom de la persistence unit (cas d'une session EJB3)
	 * pour mémoire
	 */
	public String getSessionUnitName() {
		return sessionUnitName;
	}
	public void setSessionUnitName(String sessionUnitName) {
		this.sessionUnitName = sessionUnitName;
	}

	/**
	 * Permet de récupérer le caractère transaction ou extended de l'entity manager (cas d'une session JPA)
	 * pour mémoire
	 */
	public String getSessionEntityManagerLifeCycle() {
		return sessionEntityManagerLifeCycle;
	}
	public void setSessionEntityManagerLifeCycle(
			String sessionEntityManagerLifeCycle) {
		this.sessionEntityManagerLifeCycle = sessionEntityManagerLifeCycle;
	}

	/**
	 * Permet de récupérer le document XML correspondant aux caractéristiques de la session
	 *
	 * <session resource="FilePath" name="sessionName" type="sessionType">
	 * Cas spécifique où type = EJB3 (ou JPA)
	 *   <persistenceUnitName>sessionUnitName</persistenceUnitName>
	 *   <entityManagerLifeCycle>sessionEntityManagerLifeCycle</entityManagerLifeCycle>
	 *   Dans ce cas la ressource sert de nom de persistence unit à défaut, puis est vidée
	 * </session>
	 */
	public String getXmlSession()
	{
		// For EJB3 (and JPA) this call changes the object. The resource becomes the unit name when the unit
		// name is "", and then the resource is cleared. For example, resource "pu1" with unit ""
		// ends as unit "pu1" and resource "". A second call leaves things unchanged. The type
		// check ignores case, so "ejb3" matches too.
		boolean isJpaSession = EnumSessionType.EJB3.equalsIgnoreCase(getSessionType()) || EnumSessionType.JPA.equalsIgnoreCase(getSessionType());
		if (isJpaSession) {
			// Il s'agit d'une session EJB et non pas de configuration Nat ORB
			if ("".equalsIgnoreCase(sessionUnitName)) {
				setSessionUnitName(sessionResource);
			}
			// Vide la ressource
			setSessionResource("");
		}
		String sessionDesc = "\n<session resource =\"" + getSessionResource() + "\" name=\"" + getSessionName() + "\" type=\"" + getSessionType() + "\">";
		// The persistence unit and life-cycle elements are written only for EJB3 and JPA sessions.
		if (isJpaSession) {
			sessionDesc += "\n<persistenceUnitName>" +
					getSessionUnitName() +
					"</persistenceUnitName>" +
					"\n<entityManagerLifeCycle>" +
					getSessionEntityManagerLifeCycle() +
					"</entityManagerLifeCycle>";
		}
		sessionDesc += "\n</session>";
		return sessionDesc;
	}
}
