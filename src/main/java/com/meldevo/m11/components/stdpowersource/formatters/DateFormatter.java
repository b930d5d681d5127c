/*
 * Renders a java.util.Date as a short date string in the requested locale; the one-argument format
 * uses the JVM default locale.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This formatter is used to display dates.
 */
public class DateFormatter implements IFormatter {

	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = -2984433546017679829L;

	/**
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
	 */
	public String format(Object data)throws FormatterException, UnsupportedLocaleException {
		return format(data, Locale.getDefault());
	}

	/**
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object, java.util.Locale)
	 */
	public String format(Object theDataObject, Locale theLocale)throws FormatterException, UnsupportedLocaleException {
		 DateFormat aDateFormat;
		 
		// Null or any non-Date value, including a Calendar or a long timestamp, is rejected with
		// FormatterException(1).
		if ( theDataObject instanceof Date ) {
			// A new DateFormat is built on each call; the SHORT style gives the locale's compact
			// numeric date with no time of day.
			aDateFormat = DateFormat.getDateInstance(DateFormat.SHORT,theLocale);
			return aDateFormat.format((Date) theDataObject);
		} else {
			throw new FormatterException(1);
		}
	}
}
