/*
 * Holds one session's configuration as a plain mutable bean of name, type, parsed XML document,
 * properties and resource, with no checks in any setter, so each getter returns null until its
 * setter is called.
 */
package fr.brinelix.natorb;

import fr.natsystem.copyright.NsCopyright;

import java.util.Properties;

import org.w3c.dom.Document;

/**
 * This class contains all the parameters related to session configuration.
 */
@NsCopyright
public class ParamSessionsConfig {

	private String nameOfSession;

	private String typeOfSession;

	private Document configDom;

	private Properties properties;

	private String resource;

	/**
	 * Returns the stored DOM reference itself, so changes made through it are seen by every holder
	 * of this object.
	 */
	public Document getConfigDom() {
		return configDom;
	}

	public void setConfigDom(final Document configDom) {
		this.configDom = configDom;
	}

	public String getNameOfSession() {
		return nameOfSession;
	}

	public void setNameOfSession(final String nameOfSession) {
		this.nameOfSession = nameOfSession;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(final Properties properties) {
		this.properties = properties;
	}

	public String getTypeOfSession() {
		return typeOfSession;
	}

	public void setTypeOfSession(final String typeOfSession) {
		this.typeOfSession = typeOfSession;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(final String resource) {
		this.resource = resource;
	}

}
