/*
 * Builds a localized message for a key fixed at construction and replaces the first {...}
 * placeholder in it with a name also given at construction. The bundle is loaded for the requested
 * locale. The data object is ignored, and the one-argument form uses the JVM default locale.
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
public class OutletOffMessageFormatter implements IFormatter {
	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = 4854808468938799163L;
	private String theEventMessageId;
	private String kUnknownProductVersion = "?";  
	private String theGrName;

	public OutletOffMessageFormatter(String theEventMessageId, String theGrName) {
		this.theEventMessageId = theEventMessageId;
		// Stored as given; there is no null check here.
		this.theGrName = theGrName;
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
		// When the bundle comes back null, lookup and substitution are skipped and null is
		// returned.
		if ( aPcnsResourceBundle != null ) {
			aMsgVar = Utils.getResourceString(aPcnsResourceBundle, theEventMessageId);
			
			// extract location of the {...} macro in string
			int oBrace=aMsgVar.indexOf('{');
			int cBrace=aMsgVar.indexOf('}',oBrace);
			    	
			// build new string with substitution
			StringBuilder aNewMsgBuf = new StringBuilder(aMsgVar); 
			// End index cBrace+1 is exclusive, so both braces go; for "Group {0} off" and name
			// "A", '{' is at 6 and '}' at 8, giving "Group A off".
			aNewMsgBuf.replace(oBrace,cBrace+1,theGrName);
			aMsgVar = aNewMsgBuf.toString();
		}
			
		return aMsgVar;
	}
}
