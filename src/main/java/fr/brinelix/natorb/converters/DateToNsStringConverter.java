/*
 * EclipseLink converter that hands both conversion directions and initialization to three abstract
 * hooks, dropping the Session and DatabaseMapping arguments so subclasses work from the value
 * alone.
 */
package fr.brinelix.natorb.converters;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

/**
 * Converter used to convert java Util Date from/to classic NS String; the conversion is delegated to subclasses
 *
 */
public abstract class DateToNsStringConverter implements Converter {

	    @Override
	    public Object convertObjectValueToDataValue(Object objectValue, Session session) {

	        return internalConvertObjectValueToDataValue(objectValue);

	     
	    }

	    @Override
	    public Object convertDataValueToObjectValue(Object dataValue, Session session) {
	       
	        return internalConvertDataValueToObjectValue(dataValue);
	        
	    }

	    /**
	     * Returning false tells EclipseLink that converted values are immutable, so its unit of
	     * work does not clone them to detect changes.
	     */
	    public boolean isMutable() {
	        return false;
	    }

	    @Override
	    public void initialize(DatabaseMapping mapping, Session session) {
	       
	    	// Runs when EclipseLink initializes the mapping, before any conversion, and the hook
	    	// receives neither the mapping nor the session.
	    	internalInitialize();
	    	
	    }

	    protected abstract Object internalConvertObjectValueToDataValue(Object objectValue) ;

	    protected abstract Object internalConvertDataValueToObjectValue(Object dataValue) ;

	    protected abstract void internalInitialize() ;
}
