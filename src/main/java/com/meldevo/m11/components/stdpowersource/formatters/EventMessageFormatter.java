/*
 * Returns the localized text for a message key fixed at construction, read from the StdPowerSource
 * UTF-8 resource bundle. The data object is ignored, so calls with the same locale give the same
 * text. The one-argument format supplies the JVM default locale.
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
public class EventMessageFormatter implements IFormatter {
	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = -1978517564208460475L;
	/**
	 * Resource key looked up on each call; set once by the constructor.
	 */
	private String theEventMessageId;

	public EventMessageFormatter(String theEventMessageId) {
		this.theEventMessageId = theEventMessageId;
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
		String aMsgVar = theEventMessageId;
				
		// The bundle is fetched on every call, so a different locale on the next call takes effect
		// at once.
		aPcnsResourceBundle = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.stdpowersource.i18n.StdPowerSource", theLocale);
		aString = Utils.getResourceString(aPcnsResourceBundle, aMsgVar);
		
		return aString;
	}
}
