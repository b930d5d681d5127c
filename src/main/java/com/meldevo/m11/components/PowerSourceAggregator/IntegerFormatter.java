/*
 * Renders any Number as a decimal integer string and rejects any other input with
 * FormatterException; the locale is ignored.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

public class IntegerFormatter implements IFormatter {

	public String format(Object data) throws FormatterException,
			UnsupportedLocaleException {
		return format(data, Locale.getDefault());

	}

	public String format(Object data, Locale locale) throws FormatterException,
			UnsupportedLocaleException {

		if (data instanceof Number) {
			// intValue truncates toward zero, so 3.9 gives "3" and -2.7 gives "-2", and a Long
			// outside the int range wraps.
			return Integer.toString(((Number) data).intValue());
		}
		throw new FormatterException(1);
	}
}
