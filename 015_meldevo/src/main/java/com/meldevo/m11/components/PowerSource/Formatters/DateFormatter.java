/*
 * Turns a java.util.Date into month-and-year text for the given locale, or the default locale, and
 * hands that text as the only substitution value to the inherited getFormattedString, using the
 * resource root set at construction.
 */
package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class DateFormatter extends BaseResourceFormatter
        implements IFormatter {

    public DateFormatter(String resourceRoot) {
        super();
        setResourceRoot(resourceRoot);
    }

    public String format(Object value) throws
            FormatterException,
            UnsupportedLocaleException {
        return (format(value, Locale.getDefault()));
    }

    public String format(Object value, Locale loc) throws
            FormatterException,
            UnsupportedLocaleException {

        Vector substitutionValues = new Vector();

        // Any other type, including null, is rejected with FormatterException code 1 rather than
        // converted.
        if (value instanceof Date) {

            // "MMMM" gives the full month name in the locale's language and "yyyy" the year, with
            // no day or time part.
            SimpleDateFormat formatter =
                    new SimpleDateFormat("MMMM yyyy", loc);

            substitutionValues.addElement(formatter.format(value));

        } else {

            throw new FormatterException(1);
        }

        return (getFormattedString(substitutionValues, loc));

    }
}
