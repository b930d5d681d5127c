/*
 * Formats any event as a fixed localized message: the data argument is ignored, and the text comes
 * from the aggregator's resource bundle under the message id given to the constructor.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class EventMessageFormatter implements IFormatter {

	private String theEventMessageId;

	public EventMessageFormatter(String eventMessageId) {
		this.theEventMessageId = eventMessageId;
	}

	public String format(Object data) throws FormatterException,
			UnsupportedLocaleException {
		return format(data, Locale.getDefault());

	}

	public String format(Object data, Locale locale) throws FormatterException,
			UnsupportedLocaleException {

		ResourceBundle bundle = null;

		// The bundle is looked up on every call; a missing bundle or key raises ResourceBundle's
		// unchecked MissingResourceException, not FormatterException.
		bundle = ResourceBundle.getBundle(PowerSourceAggregator.kResourceBundleBasename, locale);

		return bundle.getString(theEventMessageId);
	}
}
