/*
 * Produces a localized message, looked up by id in the PSAggregator resource bundle, with the host
 * name given at construction replacing the first {...} placeholder; the trigger object is not
 * read.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;

import java.util.Locale;
import com.meldevo.pcns.util.ResourceBundleWrapper;

public class CannotCommunicateFormatter implements IFormatter {

	private static final long serialVersionUID = 5011733149182397656L;
	private String theEventMessageId = null;
	private String theHostName = "";
	
	/**
	 * Both values are fixed for the formatter's life; each format call rereads the bundle for the
	 * locale passed in.
	 */
	public CannotCommunicateFormatter(String theEventMessageId, String theHostName) {
		this.theEventMessageId = theEventMessageId;
		this.theHostName = theHostName;
	}

	@Override
	public String format(Object theTriggerObject) throws FormatterException, UnsupportedLocaleException {
		return format(theTriggerObject, Locale.getDefault());
	}

	@Override
	public String format(Object theTriggerObject, Locale theLocale) throws FormatterException, UnsupportedLocaleException {
		String lReturn = "";
		
		String hostName = null;
		ResourceBundleWrapper rb = Utils.getUTF8ResourceBundle(PSAggregator.getResourceBundleName(), theLocale);
		String result = Utils.getResourceString(rb, theEventMessageId);
		// The resource text must contain '{': otherwise startIndex is -1, and the
		// StringIndexOutOfBoundsException from replace propagates out of format, since there is no
		// fallback here.
		int startIndex = result.indexOf('{');
		int endIndex = result.indexOf('}', startIndex);
		StringBuilder message = new StringBuilder(result);
		message = message.replace(startIndex, endIndex+1, theHostName);
		lReturn = message.toString();
		
		return lReturn;
	}
}
