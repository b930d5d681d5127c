/*
 * Turns a localised message into event text by putting the host name in place of its first {...}
 * placeholder. The message key and host name are fixed at construction, and the one-argument
 * format uses the default locale.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;

import java.util.Locale;
import com.meldevo.pcns.util.ResourceBundleWrapper;

/**
 * Replaces the first {...} placeholder of a localised message with the host name.
 */
public class SinglePowerFormatter implements IFormatter {
	
	private static final long serialVersionUID = -5043533751532199642L;
	
	private String theEventMessageId;
	private String theHostName;

	public SinglePowerFormatter(String theMessageId, String theHostName) {
		super();
		theEventMessageId = theMessageId;
		this.theHostName = theHostName;
	}

	public String format(Object aDataItem) throws FormatterException, UnsupportedLocaleException {
		
		return format(aDataItem, Locale.getDefault());
	}

	public String format(Object aDataItem, Locale aLocale) throws FormatterException, UnsupportedLocaleException {
		
		
		ResourceBundleWrapper lResources = null;
		lResources = Utils.getUTF8ResourceBundle(PSAggregator.getResourceBundleName(), aLocale);
		
		String s = Utils.getResourceString(lResources, theEventMessageId);
		
		StringBuilder lStringBuilder = null;
		int lSubstitutePos = 0;
		
		int startDelim = 123; // {
		int endDelim = 125;   // }
		
		lSubstitutePos = s.indexOf(startDelim);
		// Searches for the closing brace from the opening one: in "Host {0} lost", "{0}" is
		// replaced.
		int endIndex = s.indexOf(endDelim, lSubstitutePos);
		
		lStringBuilder = new StringBuilder(s);
		
		try {
			// With no '{' in the message, lSubstitutePos is -1 and replace throws. A '{' with no
			// later '}' gives an end before the start, which also makes replace throw.
			lStringBuilder.replace(lSubstitutePos, endIndex + 1, theHostName);
		} catch (StringIndexOutOfBoundsException e) {
			// Either failure falls back to the unchanged localised message text rather than
			// failing the event.
			lStringBuilder = new StringBuilder(s);
		}
		
		return lStringBuilder.toString();
	}
}
