/*
 * Builds a localized hard-shutdown message. The one-argument format reads the locale from the
 * registered settings model on each call and delegates to the two-argument format, which loads the
 * event bundle for that locale and fills the stored server name into the pattern. The object
 * argument to either format is ignored.
 */
package com.meldevo.m11.components.picard.EventFormatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Message for a hard shutdown, naming the server as argument {0}.
 */
public class HardShutdown implements IFormatter, Serializable {

	private static final String kHardShutdown = "HardShutdown";
	private static final String kGroupName = "HardShutdownStarted Formatter";
	private static final String kResourceFile =
                "com.meldevo.m11.components.picard.EventFormatters.I18N.event";
	
	/**
	 * Fixed at construction; a null name is rendered by MessageFormat as the text null.
	 */
	private String theServerName;
	
	public HardShutdown(String aServerName) {
		theServerName = aServerName;
	}
	
	/**
	 * Errors are logged and turned into null rather than thrown.
	 */
	public String format(Object anArgs) {
		Locale locale = DataModelRegistry.getDataModel(IPCBESettings.class).getLocale();	
		try {
			return format(anArgs, locale);
		} catch(UnsupportedLocaleException e){
			DEBUG.Log(kGroupName, "Default locale not supported");
		} catch(Exception e) {
			DEBUG.Log(kGroupName, "Unknown error", 
					  new StackTraceDebugModel(e));
		}
		return null;
	}
	
	
	public String format(Object arg0, Locale aLocale) 
	throws UnsupportedLocaleException {
		// With the no-fallback control, a locale lacking its own bundle falls to the base bundle
		// rather than the JVM default locale, or throws MissingResourceException.
		ResourceBundle resource = ResourceBundle.getBundle(kResourceFile, aLocale, ResourceBundle.Control.getNoFallbackControl (ResourceBundle.Control.FORMAT_PROPERTIES));
	
		// The only argument, so {0} in the pattern is the constructor's server name.
		Object[] argList = { theServerName };
		// A missing key throws MissingResourceException, which the one-argument format catches.
		String formatStr = resource.getString(kHardShutdown);
				
		
		return MessageFormat.format(formatStr, argList);
	}
}
