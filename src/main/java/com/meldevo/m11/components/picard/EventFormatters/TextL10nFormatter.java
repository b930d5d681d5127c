package com.meldevo.m11.components.picard.EventFormatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.DEBUG;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Generic text formatter for localized strings.
   The text key is looked up in the event resource bundle first.
   If not found there, it is looked up in the agent resource bundle.
   */
public class TextL10nFormatter implements IFormatter, Serializable {

	private static final String kResourceFile = "com.meldevo.m11.components.picard.EventFormatters.I18N.event";
	private static final String kResourceFile2 = "com.meldevo.m11.components.http.servlet.I18N.PCBEAgent";
	private Object [] theArgs;
	private String        theKey; 

	/**
	 * The args array is kept by reference, not copied.
	 */
	public TextL10nFormatter(String aKey, Object[] args) {
		theKey = aKey;
		theArgs = args;
	}
	
	public String format(Object anObj) {
		Locale locale = DataModelRegistry.getDataModel(IPCBESettings.class).getLocale();	
		try{
			return format(anObj, locale);
		} catch(UnsupportedLocaleException e){
			DEBUG.Log("Default locale not supported");
		} catch(Exception e)
		{
			DEBUG.Log("Unknown error" + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Looks up the text for the key in the settings locale and formats it with the arguments.
	 */
	public String format(Object anObj, Locale locale) throws UnsupportedLocaleException
	{
		String msg;
		IPCBESettings settings = DataModelRegistry.getDataModel(IPCBESettings.class);
		// Uses the settings locale, not the locale argument, so callers passing another locale
		// still get the settings language.
		ResourceBundle resource = ResourceBundle.getBundle( kResourceFile, settings.getLocale(), ResourceBundle.Control.getNoFallbackControl (ResourceBundle.Control.FORMAT_PROPERTIES));
		ResourceBundle resource2 = null;

		// attempt to find it in the event resource bundle first.
		try
		{
			msg = resource.getString(theKey);
		}
		catch( MissingResourceException e )
		{
			// Only a key missing from the event bundle falls through to the agent bundle; a miss
			// there propagates to the caller.
			resource2 = ResourceBundle.getBundle(kResourceFile2, settings.getLocale(), ResourceBundle.Control.getNoFallbackControl (ResourceBundle.Control.FORMAT_PROPERTIES));
			msg = resource2.getString(theKey);
		}

		// A bad pattern or unusable argument returns the bare key instead of failing.
		try
		{
			MessageFormat formatter = new MessageFormat("");
			formatter.setLocale( settings.getLocale() );
			formatter.applyPattern(msg);

			msg = formatter.format(theArgs);
		}
		catch( Exception e )
		{
			// if we see an exception here, we can't find a proper message.  instead, return a 
			// message id.
			msg = theKey;
		}


		return msg;
	}
}
