/*
 * Builds a localised message. The message id stored at construction is looked up in the
 * PSAggregator resource bundle for the requested locale, and the stored arguments are filled into
 * it with MessageFormat. The data item passed to format is ignored.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;

import java.text.MessageFormat;
import java.util.Locale;
import com.meldevo.pcns.util.ResourceBundleWrapper;

/**
 * 
 * Formatter used by PSAggregator to create a readable event message from an 
 * internal M11 event with a variable number of arguments.
 * 
 *
 */
public class VarArgFormatter implements IFormatter {
	
	private String theEventMessageId;
	private Object[] varArgs = null;

	public VarArgFormatter(String lEventMessageId, Object... varArgs) {
		super();
		theEventMessageId = lEventMessageId;
		this.varArgs = varArgs;
	}

	public String format(Object aDataItem) throws FormatterException, UnsupportedLocaleException {
		
		// Delegates with the JVM default locale, so both overloads share one path.
		return format(aDataItem, Locale.getDefault());
	}

	public String format(Object aDataItem, Locale aLocale) throws FormatterException, UnsupportedLocaleException {
		
		
		ResourceBundleWrapper lResources = null;
		lResources = Utils.getUTF8ResourceBundle(PSAggregator.getResourceBundleName(), aLocale);
		
		
		String s = Utils.getResourceString(lResources, theEventMessageId);
		MessageFormat formatter = new MessageFormat(s);
		// Placeholder {0} takes varArgs[0], {1} takes varArgs[1], and so on; a placeholder with no
		// matching argument stays as written.
		return formatter.format(varArgs);
		
	}

}
