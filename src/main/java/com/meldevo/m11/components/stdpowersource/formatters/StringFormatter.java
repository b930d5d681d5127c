package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

/**
 * This formatter is used to display values as strings.
 */
public class StringFormatter implements IFormatter {

	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = -618438056269543178L;

	/**
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
	 */
	public String format(Object data) throws FormatterException, UnsupportedLocaleException {
		// Locale plays no part; null input throws NullPointerException instead of
		// FormatterException.
		return data.toString();
	}

	/**
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object, java.util.Locale)
	 */
	public String format(Object theDataObject, Locale theLocale) throws FormatterException, UnsupportedLocaleException {
		return theDataObject.toString();
	}
}
