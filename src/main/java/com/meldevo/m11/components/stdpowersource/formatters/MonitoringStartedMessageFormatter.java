/*
 * Builds a localized message for a key fixed at construction and fills its first {...} placeholder
 * with a product version. The two-argument format loads the StdPowerSource bundle for the locale,
 * looks the key up and splices the version in. The data object is ignored, and the one-argument
 * form uses the JVM default locale.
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
public class MonitoringStartedMessageFormatter implements IFormatter {
	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = 4854808468938799163L;
	private String theEventMessageId;
	private String kUnknownProductVersion = "?";  
	private String theProductVersion;  

	/**
	 * A null version becomes "?" here, so the later splice always has text to insert.
	 */
	public MonitoringStartedMessageFormatter(String theEventMessageId, String theProductVersion) {
		this.theEventMessageId = theEventMessageId;
		if ( theProductVersion != null ) {
			this.theProductVersion = theProductVersion;
		} else {
			this.theProductVersion = kUnknownProductVersion;
		}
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
		String aMsgVar = null;
		ResourceBundleWrapper aPcnsResourceBundle = null;
		
		aPcnsResourceBundle = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.stdpowersource.i18n.StdPowerSource", theLocale);
		aMsgVar = Utils.getResourceString(aPcnsResourceBundle, theEventMessageId);
		
		// extract location of the {...} macro in string
		int oBrace=aMsgVar.indexOf('{');
		// The search for '}' starts at the '{', so a closing brace earlier in the text is skipped.
		int cBrace=aMsgVar.indexOf('}',oBrace);
		    	
		// build new string with substitution
		StringBuilder aNewMsgBuf = new StringBuilder(aMsgVar); 
		// The end index cBrace+1 is exclusive, so both braces go; for "Started {0}." and version
		// "2.1", '{' is at 8 and '}' at 10, giving "Started 2.1.".
		aNewMsgBuf.replace(oBrace,cBrace+1,theProductVersion);
		return aNewMsgBuf.toString();
	}
}
