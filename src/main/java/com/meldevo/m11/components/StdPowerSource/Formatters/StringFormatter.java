package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

/**
 * This is the StringFormatter class.
 * This class will be used by the view to format an Object to a 
 * string representation
 * @level internal design
 */
public class StringFormatter implements IFormatter
{
    //@begin implements IFormatter
    /**
     * Format to a string using the default system locale
     * @level internal
     */
    public String format(Object objectIn) throws FormatterException, UnsupportedLocaleException
    {
        // No null check is made, so a null input throws NullPointerException.
        return objectIn.toString();
    }
    
    /**
     * Format to a string using the given locale.
     * This implementation ignores the given locale
     * @level internal
     */
    public String format(Object objectIn, Locale locale) throws FormatterException, UnsupportedLocaleException
    {
        // The locale is ignored, so the output is the same for every locale.
        return objectIn.toString();
    }
    //@end implements IFormatter
} // class stringformatter
