package fr.brinelix.natorb.utils;

import fr.natsystem.copyright.NsCopyright;

import java.io.InputStream;

/**
  *
  * Description : Interface permettant la recherche de ressources sur un chemin donné
 */
@NsCopyright
public interface IResourceLocator {

  /**
   * Recherche et renvoie la ressource donnée
   * @param pPath chemin de la ressource
   * @return le flux de lecture de la ressource
   */
	InputStream getResourceInputStream(String pPath) ;

}
