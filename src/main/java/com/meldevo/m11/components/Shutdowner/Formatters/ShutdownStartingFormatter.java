/*
 * Builds the localized shutdown-starting message from the resource bundle named at construction,
 * using the pattern stored under the Shutdown_Starting key. The one-argument format uses the JVM
 * default locale, logs any failure and returns null; the two-argument form lets errors reach the
 * caller.
 */
package com.meldevo.m11.components.Shutdowner.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class ShutdownStartingFormatter implements IFormatter, Serializable{

    private static final String kNameKey = "Shutdown_Starting";
    private static final String kGroupName = "Shutdown Starting Formatter";

    /**
     * Bundle base name, looked up again on every format call.
     */
    private String  theResourceBundle;

    public ShutdownStartingFormatter(String aResourceBundle) {
	theResourceBundle = aResourceBundle;
    }

    public String format(Object parameters) {
	String result = null;
	Locale defaultLocale = Locale.getDefault();
	try {
	    result = format(parameters, defaultLocale);
	}catch(UnsupportedLocaleException ule) {
	    DEBUG.Log(kGroupName, "Default locale not supported");
	}catch(Exception e) {
	    // A missing bundle or key (MissingResourceException) ends up here, so the caller gets
	    // null.
	    DEBUG.Log(kGroupName, "Unknown error", new StackTraceDebugModel(e));
	}
	return(result);
    }

    public String format(Object parameters, Locale locale) throws UnsupportedLocaleException  {
	ResourceBundle locRes = ResourceBundle.getBundle(theResourceBundle, locale);
	String result = null;
	// The parameters object is not passed on, so any {n} placeholder in the pattern is output
	// unchanged.
	Object[] theOutputParams = new Object[0];
	MessageFormat messageFormatter = new MessageFormat("");
	// Set before applyPattern, because number and date subformats take their locale when the
	// pattern is parsed.
	messageFormatter.setLocale(locale);
	messageFormatter.applyPattern(locRes.getString(kNameKey));
	result =  messageFormatter.format(theOutputParams);
	return(result);
    }


}
