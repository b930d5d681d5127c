package com.meldevo.m11.arch;

import java.io.Serializable;
import java.util.Locale;

/**
 * An interface for a formatter.
 *
 * <p>
 *     A formatter is any object that can convert the data from a variable binding into an
 *     appropriate text string.
 * </p>
 */
public interface IFormatter extends Serializable {

    /**
     * Formats the specified value into a text string with the default locale.
     *
     * @param value The value to format.
     *
     * @return A text string with the value.
     *
     * @throws FormatterException An unexpected error occurred in the formatter.
     * @throws UnsupportedLocaleException Could not format the value as a string with the locale.
     */
    public String format(final Object value) throws FormatterException, UnsupportedLocaleException;

    /**
     * Formats the specified value into a text string with a specific locale.
     *
     * @param value The value to format.
     * @param the_locale The locale for formatting.
     *
     * @return A text string with the value.
     *
     * @throws FormatterException An unexpected error occurred in the formatter.
     * @throws UnsupportedLocaleException Could not format the value as a string with the locale.
     */
    public String format(final Object value, final Locale the_locale)
        throws FormatterException, UnsupportedLocaleException;
}
