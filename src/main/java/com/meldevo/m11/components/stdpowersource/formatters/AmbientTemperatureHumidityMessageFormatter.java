/*
 * Turns a message key passed as the data object into text from the StdPowerSource UTF-8 resource
 * bundle for a given locale. The one-argument format fills in the JVM default locale and hands off
 * to the two-argument one. That one casts the data, loads the bundle and looks the key up, in that
 * order, and keeps nothing between calls.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

/**
 * This formatter is used to display a vogon status message.
 */
public class AmbientTemperatureHumidityMessageFormatter implements IFormatter {
	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = -344418602325433100L;

	/**
	 * Neither argument is stored, so every instance behaves the same.
	 */
	public AmbientTemperatureHumidityMessageFormatter(String theEventMessageId, int theUnitType) {
	}

	/**
	 * @see IFormatter#format(Object)
	 */
	public String format(Object data) throws FormatterException, UnsupportedLocaleException {
		return format(data, Locale.getDefault());
	}

	/**
	 * @see IFormatter#format(Object,Locale)
	 */
	@SuppressWarnings("boxing")
public String format(Object theDataObject, Locale theLocale) throws FormatterException, UnsupportedLocaleException {
		String aString = null;
		ResourceBundleWrapper aPcnsResourceBundle;
		// The data object must be a String; any other type makes this cast throw
		// ClassCastException rather than FormatterException.
		String aMsgVar = (String)theDataObject;
				
		aPcnsResourceBundle = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.stdpowersource.i18n.StdPowerSource", theLocale);
		aString = Utils.getResourceString(aPcnsResourceBundle, aMsgVar);
		
		return aString;
	}
}
