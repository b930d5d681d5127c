/*
 * Ignores its data item and locale and returns the string given at construction, so a fixed
 * message can be used wherever an IFormatter is expected.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

/**
 * 
 * Formatter used by PSAggregator to create a readable event message from an 
 * internal M11 event.
 * 
 *
 */
public class RawFormatter implements IFormatter {

	private static final long serialVersionUID = 5403128287491588403L;
	
	/**
	 * May be null, in which case both format methods return null.
	 */
	String theString = null;
	
	public RawFormatter(String theString) {
		super();
		this.theString = theString;
	}

	public String format(Object aDataItem) throws FormatterException, UnsupportedLocaleException {
		return theString;
	}

	public String format(Object aDataItem, Locale aLocale) throws FormatterException, UnsupportedLocaleException {
		return theString;
	}

}
