/*
 * Wraps a fixed message as an event formatter. The two-argument format returns the constructor's
 * text unchanged for any locale. The one-argument form only looks up the settings locale before
 * delegating, and logs and returns null if that fails.
 */
package com.meldevo.m11.components.picard.EventFormatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.DEBUG;

import java.io.Serializable;
import java.util.Locale;

public class TextFormatter implements IFormatter, Serializable {

	private static final String kResourceFile = "com.meldevo.m11.components.picard.EventFormatters.I18N.event";
	private String        theMsg; 

	public TextFormatter(String aMsg) {
		theMsg = aMsg;
	}
	
	public String format(Object anObj) {
		// The locale is fetched even though the returned text never depends on it.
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
	 * no b/e formatting done, just return the passed in msg.
	 */
	public String format(Object anObj, Locale aLocale) throws UnsupportedLocaleException
	{
		return theMsg;
	}
}
