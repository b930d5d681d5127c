/*
 * Maps an Integer internal-temperature warning code to localized text from the StdPowerSource
 * resource bundle. The two-argument format checks the type and loads the bundle for the locale. It
 * then picks one of three resource keys from the code and returns the looked-up string. The
 * one-argument form uses the JVM default locale.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

/**
 * Formats the UPS internal temp warning status.
 */
public class InternalTempWarningFormatter implements IFormatter {
	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = -5873833339407514567L;
	/**
	 * Used verbatim as resource keys, so the bundle entries are matched on these exact spellings.
	 */
	private static final String kTempInRange = "InternetTempInRange"; 
	private static final String kTempExceeded = "InternalTempExceeded";
	private static final String kUnknown = "InternalTempUnknown";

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
		// Null and any non-Integer value, even a Long or Short holding 1 or 2, end in
		// FormatterException(1).
		if ( theDataObject instanceof Integer ) {
			int aTempWarningValue = ((Integer)theDataObject).intValue();
			aPcnsResourceBundle = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.stdpowersource.i18n.StdPowerSource", theLocale);
			// 1 selects the in-range key, 2 the exceeded key, and any other value, such as 0, the
			// unknown key.
			switch ( aTempWarningValue ) {
				case 1:
					aMsgId=kTempInRange;
					break;
				case 2:
					aMsgId=kTempExceeded;
					break;
				default:  
					aMsgId=kUnknown;
					break;					 
			}
			aString = Utils.getResourceString(aPcnsResourceBundle, aMsgId);
		} else {
			throw new FormatterException(1);
		}
		return aString;	
	}
}
