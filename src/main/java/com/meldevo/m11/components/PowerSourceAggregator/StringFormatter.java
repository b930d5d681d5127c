/*
 * Returns argument.toString() from both overloads and ignores the locale. A null argument throws
 * NullPointerException.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

/**
 * A formatter that returns the String form of its argument.
 * 
 */
public class StringFormatter implements IFormatter{
	public String format(Object argument) throws FormatterException,
			UnsupportedLocaleException{
		return argument.toString();
	}
	/**
	 * Same result as the one-argument form.
	 */
	public String format(Object argument, Locale locale) throws FormatterException,
			UnsupportedLocaleException{
		return argument.toString();
	}
}
