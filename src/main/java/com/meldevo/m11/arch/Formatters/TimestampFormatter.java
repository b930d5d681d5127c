package com.meldevo.m11.arch.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

//=============================================================================
/**
 * Timestamp formatter
 */
public class TimestampFormatter implements IFormatter
{

    //-------------------------------------------------------------------------
    /**
     * Timestamp formatter
     */
    public TimestampFormatter() {
    }

    //-------------------------------------------------------------------------
    /**
     * Format the unformatted object.
     * @param theUnformattedObject The object to format.
     * @return The formatted string.
     * @exception FormatterException Error occurred in the formatter.
     */
    //-------------------------------------------------------------------------
    public String format( Object theUnformattedObject )
        throws FormatterException, UnsupportedLocaleException
    {
        // Uses the JVM default locale, so the output changes with the host's locale settings.
        return format(theUnformattedObject, Locale.getDefault());
    }

    //-------------------------------------------------------------------------
    /**
     * Format the unformatted object.
     * @param theUnformattedObject The object to format.
     * @param theLocale The locale to use when formatting.
     * @return The formatted string.
     * @exception FormatterException Error occurred in the formatter.
     */
    //-------------------------------------------------------------------------
    public String format(Object theUnformattedObject, Locale theLocale)
        throws FormatterException, UnsupportedLocaleException
    {
        DateFormat timestampFormatter = null;

        // Rejects null too, because instanceof is false for null, so a null argument raises
        // FormatterException(1) rather than a NullPointerException.
        if ((theUnformattedObject instanceof Date) == false)
        {
            // the object is not a Date
            throw new FormatterException(1);
        }

        Date date = (Date)theUnformattedObject;

        // SHORT date style with LONG time style. A new DateFormat is built on every call, which
        // keeps this method free of shared mutable formatter state.
        timestampFormatter =
            DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.LONG, theLocale);


        return timestampFormatter.format(date);
    }
}
//=============================================================================
