/*
 * Builds one Hibernate SessionFactory lazily, on the first getSession call, from the configured
 * properties, the listed class names and the @Entity classes found by scanning the listed
 * packages, and hands the DataSource to Hibernate as its connection data source. Later calls reuse
 * that cached factory and each returns a NatOrbSession wrapping a new NatHibernateSession,
 * labelled with this provider's name and the HIBERNATE type. The setters must run before the first
 * getSession to take effect, because once the factory exists the properties, class lists and data
 * source are no longer read unless setFactory replaces or clears it.
 */
package fr.brinelix.natorb.configuration.impl;

import fr.brinelix.natorb.EnumSessionType;
import fr.brinelix.natorb.NatHibernateSession;
import fr.brinelix.natorb.NatOrbSession;
import fr.brinelix.natorb.OrbException;
import fr.brinelix.natorb.configuration.NatOrbSessionProvider;

import java.util.List;
import java.util.Properties;

import javax.persistence.Entity;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.MappingException;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class NatOrbHibernateSessionProvider implements NatOrbSessionProvider {
	
	private static final Log log = LogFactory.getLog(NatOrbHibernateSessionProvider.class);
	
	private DataSource dataSource ;
	private Properties hibernateProperties ;
	private List<String> mappedClasses ;
	private List<String> mappedPackages ;
	private SessionFactory factory ;
	private String name ;

	@Override
	public final NatOrbSession getSession() {
		// A factory supplied through setFactory skips all the configuration below, and setting it
		// back to null forces a full rebuild on the next call.
		if (factory == null) {
			Configuration configuration = new Configuration();
			configuration.setProperties(hibernateProperties);
			
			// A null list is skipped, and an empty list simply adds nothing.
			if (mappedClasses != null) {
				for ( String className : mappedClasses) {
					addClassToHibernateConfiguration(className, configuration);
				}
			}
			
			if ( mappedPackages != null) {
				// Passing false turns off Spring's default stereotype filters, so the Entity
				// annotation is the only include filter and only classes carrying it are returned.
				ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
				scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
				for (String packageName : mappedPackages ) {		
					// Spring scans the package and all its subpackages on the classpath, so naming
					// a parent package maps every entity below it.
					for (BeanDefinition bd : scanner.findCandidateComponents(packageName)) {
						String className = bd.getBeanClassName();
						addClassToHibernateConfiguration(className, configuration);	
					}
				}			
			}
			
			StandardServiceRegistryBuilder builder = new StandardServiceRegistryBuilder().applySettings(configuration.getProperties());
			// The DataSource is applied after the property set, so it overrides any
			// hibernate.connection.datasource entry in hibernateProperties.
			StandardServiceRegistry registry = builder.applySetting("hibernate.connection.datasource", dataSource).build();
			// If any class fails to load or map, the exception leaves before this assignment,
			// factory stays null and the next call retries the whole build.
			factory = configuration.buildSessionFactory(registry);
			
		}

		// Each call creates a fresh session wrapper, while all of them share the single cached
		// factory.
		NatHibernateSession session = new NatHibernateSession(factory);

		return new NatOrbSession(session, this.name,
				EnumSessionType.HIBERNATE);
	}
	
	/**
	 * Mapping and lookup errors are logged and thrown, so that no factory is built without that
	 * class.
	 */
	private void addClassToHibernateConfiguration(String className, Configuration configuration) {
		try {
			// Class.forName loads and initializes the class through this class's own loader, so
			// entity classes must be visible to it.
			configuration.addAnnotatedClass(Class.forName(className));
			log.info("added " + className + " to the hibernate configuration");
		} 
		catch (MappingException e) {
			log.error("unable to map the class : " + className, e); 
			// OrbException is thrown from a method with no throws clause, so it is unchecked and
			// propagates out of getSession.
			throw new OrbException("unable to map the class : " + className, e);
		}
		catch (ClassNotFoundException e) {
			log.error("the class " + className + " was not found", e);
			throw new OrbException("the class " + className + " was not found", e);
		}
		
	}

	/**
	 * @return the dataSource
	 */
	public final DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource the dataSource to set
	 */
	public final void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return the hibernateProperties
	 */
	public final Properties getHibernateProperties() {
		return hibernateProperties;
	}

	/**
	 * @param hibernateProperties the hibernateProperties to set
	 */
	public final void setHibernateProperties(Properties hibernateProperties) {
		this.hibernateProperties = hibernateProperties;
	}

	/**
	 * @return the mappedClasses
	 */
	public final List<String> getMappedClasses() {
		return mappedClasses;
	}

	/**
	 * @param mappedClasses the mappedClasses to set
	 */
	public final void setMappedClasses(List<String> mappedClasses) {
		this.mappedClasses = mappedClasses;
	}

	/**
	 * @return the mappedPackages
	 */
	public final List<String> getMappedPackages() {
		return mappedPackages;
	}

	/**
	 * @param mappedPackages the mappedPackages to set
	 */
	public final void setMappedPackages(List<String> mappedPackages) {
		this.mappedPackages = mappedPackages;
	}

	/**
	 * @return the factory
	 */
	public final SessionFactory getFactory() {
		return factory;
	}

	/**
	 * @param factory the factory to set
	 */
	public final void setFactory(SessionFactory factory) {
		this.factory = factory;
	}
	
	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public String getSessionType() {
		return EnumSessionType.HIBERNATE;
	}

	@Override
	public String getSessionName() {
		return name;
	}

}
