package fr.brinelix.natorb.utils;

import fr.brinelix.natorb.EnumSessionType;
import fr.brinelix.natorb.NatOrb;
import fr.brinelix.natorb.OrbException;
import fr.brinelix.natorb.ParamSessionsConfig;
import fr.brinelix.natorb.log.EnumLogTrace;
import fr.natsystem.copyright.NsCopyright;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Cette Classe represente les differentes methodes utilisees pour 
 * recuperer les informations du fichier Nat_ORB.xml
 */

@NsCopyright
public class UtilConfig{
	
	/**
	 * Set only by listSessionParam, from the "default" attribute of the first orbSessions element.
	 * It is static, so the last parsed configuration wins, and it stays null until a parse has
	 * run.
	 */
	private static String nameOfDefaultSession;

	/**
	 * Recherche une ressource dans le classPath
	 * @param resource nom de la ressource
	 * @return le flux cree si la ressource a ete trouvee, null en cas d'echec
	 */
	private InputStream getResourceAsStream( String resource ) {
		// Looks the resource up through this class's own class loader.
		// ClassLoader.getResourceAsStream returns null when nothing matches.
		return getClass().getClassLoader().getResourceAsStream(resource);
	}
	
	
	/**
	 * Cette methode ajoute le texte de la propriete donnee 
	 * 
	 * @param myNode contient le texte de la valeur de la propriete.
	 * @param sessionFactory est le noeud "session-factory" .
	 * @param property est le nom de la propriete a ajouter au fichier hibernate.cfg.xml.
	 * @return document .
	 */
	private static Document addNodeProperties(Node myNode,Element sessionFactory,String property,Document document){
		
		// Builds <property name="property">value</property> under sessionFactory. The value is the node
		// value of myNode, so myNode must be the text child of the source element.
		Element propertyElement=document.createElement("property");
		propertyElement.setAttribute("name", property);
		Text nodeText = document.createTextNode(myNode.getNodeValue());
		propertyElement.appendChild(nodeText);
		sessionFactory.appendChild(propertyElement);
		return document;
	}
	
	
	/**
	 * Cette methode recupere les proprietes de base de donnees comme le pilote, l'url, le nom d'utilisateur, le mot de passe ...
	 * Ainsi que les proprietes de la source de donnees si DataSource est defini dans un fichier de  configuration.
	 * Elle convertit les donnees dom recuperees en donnees pour le fichier hibernate.cfg.xml avec les informations recuperees du fichier de configuration.
	 * 
	 * @param resultNode contient les donnees de la liste de noeuds
	 * @return un document contenant les donnees qui seront utilisee pour le fichier de conf hibernate
	 * @throws OrbException 
	 */
	private static Document getConfigDomToHibernate(NodeList resultNode) throws OrbException{
		DocumentBuilder builder;
		try {
			// A default factory is enough here because this document is built from scratch, not
			// parsed.
			builder = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new OrbException(EnumLogTrace.LogCannotCreateDocumentBuilder, e);
		}
		Document document=builder.newDocument();
		// With a null list the document comes back empty, without even a hibernate-configuration
		// root.
		if(resultNode!=null){
			Element hibernateConfig=document.createElement("hibernate-configuration");
			Element sessionFactory=document.createElement("session-factory");
			document.appendChild(hibernateConfig);
			hibernateConfig.appendChild(sessionFactory);
			for (int i=0; i<resultNode.getLength();i++){	
				// First child of the current element. It is null for childless elements, so it is
				// only read behind a hasChildNodes check. Whitespace text nodes in the list match
				// none of the names below and are skipped.
				Node myNode= resultNode.item(i).getChildNodes().item(0);
				if(resultNode.item(i).getNodeName().equals("connectionUrl")&&resultNode.item(i).hasChildNodes())
					document=addNodeProperties(myNode, sessionFactory, "connection.url", document);
				if(resultNode.item(i).getNodeName().equals("driverName")&&resultNode.item(i).hasChildNodes())
					document=addNodeProperties(myNode, sessionFactory, "connection.driver_class", document);
				if(resultNode.item(i).getNodeName().equals("userName")&&resultNode.item(i).hasChildNodes())
					document=addNodeProperties(myNode, sessionFactory, "connection.username", document);
				if(resultNode.item(i).getNodeName().equals("password")&&resultNode.item(i).hasChildNodes())
					document=addNodeProperties(myNode, sessionFactory, "connection.password", document);				
				if(resultNode.item(i).getNodeName().equals("dataSource")&&resultNode.item(i).hasChildNodes())
					document=addNodeProperties(myNode, sessionFactory, "connection.datasource", document);
				if(resultNode.item(i).getNodeName().equals("dialect")&&resultNode.item(i).hasChildNodes())
					document=addNodeProperties(myNode, sessionFactory, "dialect", document);
				// A "property" element needs a "name" attribute. Without one, the resulting
				// NullPointerException reaches the caller as an OrbException from
				// listSessionParam.
				if(resultNode.item(i).getNodeName().equals("property")&&resultNode.item(i).hasChildNodes())
					document=addNodeProperties(myNode, sessionFactory,resultNode.item(i).getAttributes().getNamedItem("name").getNodeValue() , document);
				// "mapping" carries its value in the "resource" attribute, not in text, so it
				// needs no child check but does need that attribute.
				if(resultNode.item(i).getNodeName().equals("mapping")){
					Element mapping=document.createElement("mapping");
					mapping.setAttribute("resource", resultNode.item(i).getAttributes().getNamedItem("resource").getNodeValue());
					sessionFactory.appendChild(mapping);
					hibernateConfig.appendChild(sessionFactory);
				}
			}
		}
		
		return document;
	}
	
	
	/**
	 * Cette methode recupere les proprietes de base de donnees comme le pilote, l'url, le nom d'utilisateur, le mot de passe ...
	 * Ainsi que les proprietes de la source de donnees si DataSource est defini dans un fichier de  configuration.
	 * Elle convertit les donnees dom recuperees en donnees JdoProperties contenant les informations recuperees du fichier de configuration.
	 * 
	 * @param resultNode contient les donnees de la liste de noeuds. 
	 * @return objet Properties contenant les donnees qui seront utilisee pour JDO.
	 */
	private static Properties getConfigDomToJdo(NodeList resultNode){

		Properties myProperties=new Properties();

		if(resultNode!=null){
			// Properties.setProperty overwrites, so when an element appears twice the later value
			// is kept.
			for (int i=0; i<resultNode.getLength();i++){	
				Node myNode= resultNode.item(i).getChildNodes().item(0);
				if(resultNode.item(i).getNodeName().equals("connectionUrl")&&resultNode.item(i).hasChildNodes())
					myProperties.setProperty("javax.jdo.option.connectionURL", myNode.getNodeValue());
				if(resultNode.item(i).getNodeName().equals("driverName")&&resultNode.item(i).hasChildNodes())
					myProperties.setProperty("javax.jdo.option.ConnectionDriverName", myNode.getNodeValue());
				if(resultNode.item(i).getNodeName().equals("userName")&&resultNode.item(i).hasChildNodes())
					myProperties.setProperty("javax.jdo.option.connectionUserName", myNode.getNodeValue());
				if(resultNode.item(i).getNodeName().equals("password")&&resultNode.item(i).hasChildNodes())
					myProperties.setProperty("javax.jdo.option.connectionPassword", myNode.getNodeValue());				
				if(resultNode.item(i).getNodeName().equals("dataSource")&&resultNode.item(i).hasChildNodes())
					myProperties.setProperty("javax.jdo.option.datasource", myNode.getNodeValue());
				if(resultNode.item(i).getNodeName().equals("property")&&resultNode.item(i).hasChildNodes())
					myProperties.setProperty(resultNode.item(i).getAttributes().getNamedItem("name").getNodeValue() , myNode.getNodeValue());
				if(resultNode.item(i).getNodeName().equals("mapping")&&resultNode.item(i).hasChildNodes())
					myProperties.setProperty("lido.metadataFilename" , myNode.getNodeValue());
			}
		}

		return myProperties;
	}
	
	
	/**
	 * Cette methode recupere le nom de l'unite de persistance, le cycle de vie de l'entity manager
	 * et le mode d'autoFlush et les convertit en Properties.
	 * 
	 * @param resultNode contient les donnees de la liste de noeuds.
	 * @return objet Properties contenant les donnees qui seront utilisee pour EJB3.
	 */
	private static Properties getConfigDomToEjb3(NodeList resultNode){

		Properties properties = new Properties();

		// No null check is needed here because the caller passes getChildNodes(), which returns a
		// list even when it is empty.
		for (int i=0; i<resultNode.getLength();i++){	
			Node nd= resultNode.item(i).getChildNodes().item(0);
			if(resultNode.item(i).getNodeName().equals("persistenceUnitName")&&resultNode.item(i).hasChildNodes()){
				properties.setProperty("persistenceUnitName", nd.getNodeValue());
			}
			else if(resultNode.item(i).getNodeName().equals("entityManagerLifeCycle")&&resultNode.item(i).hasChildNodes()){
				properties.setProperty("entityManagerLifeCycle", nd.getNodeValue());
			}
			else if(resultNode.item(i).getNodeName().equals("autoFlush")&&resultNode.item(i).hasChildNodes()){
				properties.setProperty("autoFlush", nd.getNodeValue());
			}
		}

		return properties;
	}
	

	/**
	 * Cette methode prepare les informations du fichier Nat_ORB.xml pour tous les ORM.
	 * 
	 * @param configFilePath est le nom/chemin d'acces du fichier de configuration
	 * @throws OrbException 
	 */
	public static List<ParamSessionsConfig> returnParam(String configFilePath) throws OrbException{
		return listSessionParam(getFileConfigToDom(configFilePath));
	}
	
	/**
	 * Cette methode prepare les informations du fichier Nat_ORB.xml pour tous les ORM.
	 * 
	 * @param myInputStream Flux du fichier de configuration
	 * @throws OrbException 
	 */
	public static List<ParamSessionsConfig> returnParam(InputStream myInputStream) throws OrbException{
		return listSessionParam(getFileConfigToDom(myInputStream));
	}
	
	/**
	 * Cette methode prepare les informations du fichier Nat_ORB.xml pour tous les ORM.
	 * 
	 * @param myDocument est le document
	 * @throws OrbException 
	 */
	public static List<ParamSessionsConfig> returnParam(Document myDocument) throws OrbException{
		return listSessionParam(myDocument);
	}
	
	/**
	 * Only sessions typed Hibernate, JDO, EJB3 or JPA are added; any other type is dropped without
	 * error. Type matching is case-sensitive.
	 */
	public static List listSessionParam(Document myDocument) throws OrbException{

		NodeList resultNode=null;
		Node parentNode=null;
		List<ParamSessionsConfig> myParamList=new LinkedList<ParamSessionsConfig>();

		try {
			parentNode=(myDocument.getElementsByTagName("orbSessions")).item(0);
			// getElementsByTagName searches the whole document in document order, not only under
			// orbSessions.
			resultNode= myDocument.getElementsByTagName("session");
			// A missing orbSessions element or "default" attribute fails here and is wrapped
			// below. The default name is stored before any session is read, so it stays set even
			// if a later session fails.
			nameOfDefaultSession = parentNode.getAttributes().getNamedItem("default").getNodeValue();
			for (int i=0; i<resultNode.getLength();i++){
				ParamSessionsConfig myParamSessionConfigOtherSession = new ParamSessionsConfig();
				if (!(resultNode.item(i).getNodeName().equals("DefaultSession"))){
					String type = resultNode.item(i).getAttributes().getNamedItem("type").getNodeValue();
					String nameOfSession = resultNode.item(i).getAttributes().getNamedItem("name").getNodeValue();
					String resource = null;
					// getNamedItem returns null for an absent attribute; the exception this causes
					// is caught to mean "no resource".
					try{
						resource = resultNode.item(i).getAttributes().getNamedItem("resource").getNodeValue();
					}catch (Exception ex) {
						// Permet de ne pas lever d'exception si l'attribut "resource" n'est pas présent.
						resource = null;
					}
					myParamSessionConfigOtherSession.setResource(resource);
					myParamSessionConfigOtherSession.setNameOfSession(nameOfSession);
					myParamSessionConfigOtherSession.setTypeOfSession(type);	
					
					Document document;
					// A missing or empty resource means the session is described by its inline
					// child elements.
					if (resource==null||resource.equals("")) {
						document = null;
					}else {
						InputStream inputStream = null;
						try {
							DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
							// External entities are turned off for the referenced file as for the
							// main file, and its external DTD is not loaded.
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							DocumentBuilder builder = factory.newDocumentBuilder();
							IResourceLocator locator = NatOrb.getResourceLocator();
							inputStream = locator.getResourceInputStream(resource);
							// SAX and other I/O errors are not caught here; they fall through to
							// the outer catch.
							document = builder.parse(inputStream);
						} catch (ParserConfigurationException ex) {
							throw new OrbException(EnumLogTrace.LogCannotCreateDocumentBuilder + resource, ex);
						}catch (FileNotFoundException ex) {
							throw new OrbException(EnumLogTrace.LogErrorCannotFindDocument + resource, ex);
						}catch (IllegalArgumentException ex) {
							throw new OrbException(EnumLogTrace.LogErrorCannotFindDocument + resource, ex);
						} finally {
							// Closing failures are ignored so they do not hide the parse result or
							// an earlier exception.
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException ioe) {
								}
							}
						}
					}
					
					// Only Hibernate uses the external resource document. JDO and EJB3/JPA always
					// read the inline children, even when a resource is given.
					if(type.equals(EnumSessionType.HIBERNATE)) 
						{
						if (document==null) document = getConfigDomToHibernate(resultNode.item(i).getChildNodes());
						myParamSessionConfigOtherSession.setConfigDom(document);
						myParamList.add(myParamSessionConfigOtherSession);
					}
					if(type.equals(EnumSessionType.JDO)){
						myParamSessionConfigOtherSession.setProperties(getConfigDomToJdo(resultNode.item(i).getChildNodes()));
						myParamList.add(myParamSessionConfigOtherSession);
					}
					// EJB3 and JPA share the same settings.
					if(type.equals(EnumSessionType.EJB3) || type.equals(EnumSessionType.JPA)){
						myParamSessionConfigOtherSession.setProperties(getConfigDomToEjb3(resultNode.item(i).getChildNodes()));
						myParamList.add(myParamSessionConfigOtherSession);
					}
				}
			}
		} catch (Exception ex) {
			// Every failure, including OrbExceptions thrown above, is wrapped once more under this
			// message.
			throw new OrbException(EnumLogTrace.LogErrorConfigDbFile,ex );
		}

		return myParamList;
	}

	/**
	 * Cette methode charge le fichier de conf Nat_ORB et le retourne sous forme de DOM.
	 * 
	 * @param myFileConfig contient le chemin d'acces du fichier de configuration.
	 * @throws OrbException
	 * @return Document dom le fichier de conf Nat_ORB.
	 * 
	 */
	public static Document getFileConfigToDom(String myFileConfig) throws OrbException{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes its argument as a URI.
			return builder.parse(myFileConfig);

		} catch (SAXException sxe) {
			throw new OrbException(EnumLogTrace.LogErrorFileNotValid, sxe);

		} catch (ParserConfigurationException pce) {
			throw new OrbException(EnumLogTrace.LogErrorFileNotValid, pce);

		} catch (IOException ioe) {
			// Any I/O error is reported as a missing file, whatever its real cause.
			throw new OrbException(EnumLogTrace.LogErrorFileNotFound, ioe);
		}
	}
	
	/**
	 * Cette methode charge le fichier de conf Nat_ORB et le retourne sous forme de DOM.
	 * 
	 * @param myInputStream flux du fichier de configuration.
	 * @throws OrbException
	 * @return Document dom le fichier de conf Nat_ORB.
	 * 
	 */
	public static Document getFileConfigToDom(InputStream myInputStream) throws OrbException{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse rejects a null stream with IllegalArgumentException, which is
			// not caught here and reaches the caller unwrapped.
			return builder.parse(myInputStream);

		} catch (SAXException sxe) {
			throw new OrbException(EnumLogTrace.LogErrorFileNotValid, sxe);

		} catch (ParserConfigurationException pce) {
			throw new OrbException(EnumLogTrace.LogErrorFileNotValid, pce);

		} catch (IOException ioe) {
			throw new OrbException(EnumLogTrace.LogErrorFileNotFound, ioe);
		}
	}

	/**
	 * Returns null until listSessionParam has run at least once.
	 */
	public static String getNameOfDefaultSession() {
		return nameOfDefaultSession;
	}

}
