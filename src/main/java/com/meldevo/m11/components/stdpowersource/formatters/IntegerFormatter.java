/*
 * Prints any Number as a plain decimal integer; the locale is accepted but not used, so there are
 * no grouping separators.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

/**
 * This formatter is used to display numeric values.
 */
public class IntegerFormatter implements IFormatter {

	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = 4281231266969977779L;

	/**
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
	 */
	public String format(Object data) throws FormatterException, UnsupportedLocaleException {
		return format(data, Locale.getDefault());
	}

	/**
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object, java.util.Locale)
	 */
	public String format(Object theDataObject, Locale theLocale) throws FormatterException, UnsupportedLocaleException {
		if ( theDataObject instanceof Number ) {
			// intValue drops the fraction and narrows wider types, so a Double 3.9 gives "3"; null
			// or a non-Number reaches the else branch and throws FormatterException(1).
			return Integer.toString(((Number) theDataObject).intValue());
		} else {
			throw new FormatterException(1);
		}
	}
}
