/*
 * Fills in the format-specific steps of the DateToNsStringConverter base class. The formatter is
 * created in internalInitialize and shared by both conversion methods, so both conversions rely on
 * that method having run first.
 */
package fr.brinelix.natorb.jpa;

import fr.brinelix.natorb.converters.DateToNsStringConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The application's part of DateToNsStringConverter: dates kept as "yyyyMMdd" strings. */
public class NsDateConverter extends DateToNsStringConverter {
    private SimpleDateFormat format;

    protected void internalInitialize() {
        format = new SimpleDateFormat("yyyyMMdd");
    }

    protected Object internalConvertObjectValueToDataValue(Object objectValue) {
        // A null field value stays null, so the column gets SQL null instead of a string.
        return objectValue == null ? null : format.format((Date) objectValue);
    }

    protected Object internalConvertDataValueToObjectValue(Object dataValue) {
        try {
            return dataValue == null ? null : format.parse((String) dataValue);
        } catch (ParseException ex) {
            // The method declares no checked exceptions, so a string that does not start with a
            // yyyyMMdd date is rethrown wrapped in an unchecked exception.
            throw new IllegalArgumentException(ex);
        }
    }
}
