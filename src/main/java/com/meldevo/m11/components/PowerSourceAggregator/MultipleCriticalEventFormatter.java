/*
 * Loads a localized message by id from the aggregator's resource bundle and replaces its first
 * brace-delimited placeholder with the events name fixed at construction. The data argument is not
 * used, and a missing bundle or key raises MissingResourceException.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class MultipleCriticalEventFormatter implements IFormatter {

	private String theEventMessageId;
	private String theEventsName;

	public MultipleCriticalEventFormatter(String eventMessageId, String eventsName) {
		this.theEventMessageId = eventMessageId;
		this.theEventsName = eventsName;
	}

	public String format(Object data) throws FormatterException,
			UnsupportedLocaleException {
		return format(data, Locale.getDefault());

	}

	public String format(Object data, Locale locale) throws FormatterException,
			UnsupportedLocaleException {
		ResourceBundle bundle = null;

		bundle = ResourceBundle.getBundle(PowerSourceAggregator.kResourceBundleBasename, locale);

		String tempString = bundle.getString(theEventMessageId);
		
		char openDelimiter='{';
		char closeDelimiter='}';
		
		// Only the first '{' and the first '}' after it count, so "{0} and {1}" with "X" becomes
		// "X and {1}".
		int openDelimiterIndex = tempString.indexOf(openDelimiter);
		// A message without a '{' followed by a '}' has no placeholder and is returned as it
		// stands. For "Alarm {0} on" with "X", the result is "Alarm X on".
		int closeDelimiterIndex = tempString.indexOf(closeDelimiter,openDelimiterIndex);
		
		// StringBuffer.replace treats its end index as exclusive, hence closeDelimiterIndex+1, so
		// the closing brace is removed as well.
		StringBuffer replaceString = new StringBuffer(tempString);
		if (openDelimiterIndex >= 0 && closeDelimiterIndex >= 0)
			replaceString.replace(openDelimiterIndex,closeDelimiterIndex+1,theEventsName);
		
		return replaceString.toString();
					
	}
}
