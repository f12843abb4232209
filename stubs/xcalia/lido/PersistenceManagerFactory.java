/*
 * Stand-in for the factory class of the commercial JDO implementation that NatJdoSession names,
 * which no registry serves. JDOHelper calls its static getPersistenceManagerFactory(Map); it hands
 * on to DataNucleus (loaded by reflection), keeping one factory per distinct property set.
 * An application supplies the real one.
 */
package xcalia.lido;

import java.util.HashMap;
import java.util.Map;

public class PersistenceManagerFactory {

    private static final String DATANUCLEUS_FACTORY = "org.datanucleus.api.jdo.JDOPersistenceManagerFactory";

    private static final Map<Map<Object, Object>, javax.jdo.PersistenceManagerFactory> factories = new HashMap<Map<Object, Object>, javax.jdo.PersistenceManagerFactory>();

    public static synchronized javax.jdo.PersistenceManagerFactory getPersistenceManagerFactory(Map<?, ?> props) throws Exception {
        Map<Object, Object> settings = new HashMap<Object, Object>(props);
        // Sans cela DataNucleus chercherait a construire cette classe-ci
        settings.put("javax.jdo.PersistenceManagerFactoryClass", DATANUCLEUS_FACTORY);
        javax.jdo.PersistenceManagerFactory factory = factories.get(settings);
        if (factory == null) {
            factory = (javax.jdo.PersistenceManagerFactory) Class.forName(DATANUCLEUS_FACTORY)
                    .getMethod("getPersistenceManagerFactory", Map.class).invoke(null, settings);
            factories.put(settings, factory);
        }
        return factory;
    }
}
