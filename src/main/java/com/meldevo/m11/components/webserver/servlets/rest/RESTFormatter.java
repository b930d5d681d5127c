package com.meldevo.m11.components.webserver.servlets.rest;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * This Formatter class allows internal exception messages to be formatted using the themed resource bundle such that when they are placed on the
 * EventQueue or sent to log4j, they are fully expanded
 */
public class RESTFormatter implements IFormatter {
	/**
	 * Formats a message from the web server resource bundle by id, filling placeholders with the
	 * arguments given at construction.
	 */
	private String theEventMessageId;
	private Object[] varArgs = null;

	/**
	 * Constructor
	 * 
	 * @param anEvtMessageId
	 *            theEventMessageId The event's message ID. This key must provided in the Web Server's theme resource bundle.
	 * @param varArgs
	 *            varArgs The argument values that will replace the corresponding place holder in the message associated with the MessageId.
	 * 
	 */
	public RESTFormatter(String anEvtMessageId, Object... varArgs) {
		theEventMessageId = anEvtMessageId;
		this.varArgs = varArgs;
	}

	@Override
	public String format(Object obj) throws FormatterException, UnsupportedLocaleException {
		// Uses the JVM default locale; the object passed in is ignored by both overloads.
		return format(obj, Locale.getDefault());
	}

	@Override
	public String format(Object obj, Locale locale) throws FormatterException, UnsupportedLocaleException {
		ResourceBundleWrapper bundleWrapper = Utils.getWebServerResourceBundle(locale);
		String msg = Utils.getResourceString(bundleWrapper, theEventMessageId);
		// varArgs fill placeholders in order, e.g. "{0} of {1}" with 3 and 5 gives "3 of 5".
		return MessageFormat.format(msg, varArgs);
	}
}
