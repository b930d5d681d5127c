/*
 * Formats any data item with its toString() and ignores the locale; a null item raises
 * NullPointerException.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

public class StringFormatter implements IFormatter {

	private static final long serialVersionUID = 7206096296481825727L;

	public String format(Object aDataItem) throws FormatterException, UnsupportedLocaleException {
		return aDataItem.toString();
	}

	/**
	 * Gives the same result as the overload without a locale.
	 */
	public String format(Object aDataItem, Locale aLocale) throws FormatterException, UnsupportedLocaleException {
		return aDataItem.toString();
	}

}
