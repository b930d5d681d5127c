/*
 * Turns any Number into the decimal text of its int value with no locale-specific formatting; the
 * one-argument format only passes the JVM default locale on, and the locale is not used.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

/**
 * Formatter that returns the Integer object as a String without using any
 * localization or special formatting.
 */
public class IntegerFormatter implements IFormatter
{

    private static final long serialVersionUID = 8725630023901127137L;

    public String format(Object theValue) throws FormatterException,
            UnsupportedLocaleException
    {
        return this.format(theValue, Locale.getDefault());
    }

    public String format(Object theValue, Locale theLocale)
            throws FormatterException, UnsupportedLocaleException
    {
        String theIntegerAsString=null;

        if (theValue instanceof Number) 
        {
            // intValue narrows the value: a Double of 3.9 gives "3", and a Long outside int range
            // wraps, so 4294967297L gives "1".
            theIntegerAsString = Integer.toString(((Number)theValue).intValue());
        } 
        else
        {
            // Null and every non-Number value end up here, because instanceof is false for null.
            throw new FormatterException(1);
        }
        
        return theIntegerAsString;
    }
}
