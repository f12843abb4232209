package fr.brinelix.natorb.utils;

import fr.natsystem.copyright.NsCopyright;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Complements de l'introspection des JavaBeans.
 *
 */
@NsCopyright
public class AdditionalIntrospection {

	private static final Log log = LogFactory.getLog(AdditionalIntrospection.class);

	/**
	 * Cette methode complete sur place les proprietes qui ont une methode d'ecriture mais pas de
	 * methode de lecture : l'Introspector n'accepte isXxx() que pour le type boolean, un Boolean lu
	 * par isXxx() reste donc sans lecture. On cherche is+Nom, sinon get+Nom, publique et sans
	 * argument, dont le type de retour convient a la propriete.
	 * 
	 * @param beanClass classe introspectee
	 * @param props descripteurs des proprietes de cette classe
	 */
	public static void findMissingMethods(Class<?> beanClass, PropertyDescriptor[] props) {
		if (props == null) {
			return;
		}
		for (PropertyDescriptor prop : props) {
			if (prop.getReadMethod() != null || prop.getWriteMethod() == null) {
				continue;
			}
			String name = Character.toUpperCase(prop.getName().charAt(0)) + prop.getName().substring(1);
			Method meth = findReadMethod(beanClass, "is" + name, prop.getPropertyType());
			if (meth == null) {
				meth = findReadMethod(beanClass, "get" + name, prop.getPropertyType());
			}
			if (meth != null) {
				try {
					prop.setReadMethod(meth);
				} catch (IntrospectionException ex) {
					log.debug(ex);
				}
			}
		}
	}

	/**
	 * Recherche une methode publique sans argument dont le type de retour convient.
	 * @return la methode, null en cas d'echec
	 */
	private static Method findReadMethod(Class<?> beanClass, String methodName, Class<?> type) {
		try {
			Method meth = beanClass.getMethod(methodName);
			if (type != null && type.isAssignableFrom(meth.getReturnType())) {
				return meth;
			}
		} catch (NoSuchMethodException ex) {
			// pas de methode de ce nom
		}
		return null;
	}
}
