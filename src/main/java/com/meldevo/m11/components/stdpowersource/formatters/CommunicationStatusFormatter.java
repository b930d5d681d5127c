/*
 * Maps an Integer communication status code to a localized message from the StdPowerSource
 * resource bundle. The one-argument format supplies the JVM default locale. The two-argument one
 * checks the type, loads the bundle for the locale, picks a fixed key from the code and looks that
 * key up.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

public class CommunicationStatusFormatter implements IFormatter {
	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = -4727428305359859939L;
	/**
	 * Used verbatim as resource keys in the StdPowerSource bundle.
	 */
	private static final String kCommEstablished = "CommunicationsEstablished"; 
	private static final String kCommNotEstablished = "CommunicationsNotEstablished"; 
	private static final String kCommUnknown = "CommunicationsUnknown";

	/**
	 * @see IFormatter#format(Object)
	 */
	public String format(Object data) throws FormatterException, UnsupportedLocaleException {
		return format(data, Locale.getDefault());
	}

	/**
	 * @see IFormatter#format(Object, Locale)
	 */
	@SuppressWarnings("boxing")
public String format(Object theDataObject, Locale theLocale) throws FormatterException, UnsupportedLocaleException {
		String aString = null;
		ResourceBundleWrapper aPcnsResourceBundle;
		String aMsgId;
		// Only Integer passes; null, Long, Short or a String go to the else branch and raise
		// FormatterException(1).
		if ( theDataObject instanceof Integer ) {
			int aCommStatus = ((Integer)theDataObject).intValue();
			aPcnsResourceBundle = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.stdpowersource.i18n.StdPowerSource", theLocale);
			// 1 means established and 2 not established; anything else, such as 0 or -1, reads as
			// unknown, so an unexpected code never fails here.
			switch ( aCommStatus ) {
				case 1:
					aMsgId=kCommEstablished;
					break;
				case 2:
					aMsgId=kCommNotEstablished;
					break;
				default:  
					aMsgId=kCommUnknown;
					break;					 
			}
			aString = Utils.getResourceString(aPcnsResourceBundle, aMsgId);
		} else {
			throw new FormatterException(1);
		}
		return aString;
	}
}
