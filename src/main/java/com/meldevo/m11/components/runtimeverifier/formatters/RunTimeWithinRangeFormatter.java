package com.meldevo.m11.components.runtimeverifier.formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.Serializable;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Formatter that ignores the event and returns the fixed text under key Run_Time_Within_Range from
 * the RunTimeVerifier bundle. Only the resource location is instance state.
 */
public class RunTimeWithinRangeFormatter implements IFormatter, Serializable {

	private static final transient Logger logger = LogManager.getLogger(RunTimeWithinRangeFormatter.class);
	private static final String kResourceBundle = "RunTimeVerifier";
	private static final String kSeparator = ".";
	private static final String kNameKey = "Run_Time_Within_Range";
	private String theResourceFileLocation;

	public RunTimeWithinRangeFormatter(String theResourceFileLocation) {
		this.theResourceFileLocation = theResourceFileLocation;
	}

	/**
	 * Formats the object passed in with the default Locale.
	 * 
	 * @param 	anObj
	 *					The event being formatted
	 * @return The string representation of the message
	 */
    @Override
	public String format (Object anObj)
    {
        Locale currentLocale = null;
		
		// Gives you the default locale
		currentLocale = Locale.getDefault();
		// Here both exception paths log at error level. Either way the caller gets null rather
		// than an exception.
		try {
			return format(anObj, currentLocale);
		} catch (UnsupportedLocaleException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}
        return null;
    }

	/**
	 * Formats the object passed in with the Locale specified.
	 * It retrieves the string from the PropertyResourceBundle "RunTimeVerifier".
	 * 
	 * @param 	anObj
	 *					The event being formatted
	 * @param 	currentLocale
	 *					The locale to use
	 * @return The string representation of the message
	 */
    @Override
	public String format (Object anObj, Locale currentLocale ) throws UnsupportedLocaleException
    {
        ResourceBundleWrapper theResBundle = null;
        
		// retrieve the resource bundle
		theResBundle = Utils.getUTF8ResourceBundle(theResourceFileLocation + kSeparator + kResourceBundle, currentLocale);
			
		// get the string from the resource bundle and return it
		Object[] objs = null;
		// The bundle base name is the resource location plus ".RunTimeVerifier". The event
		// argument is never read, so the output depends only on the locale.
		return Utils.getResourceString(theResBundle, kNameKey);
    }
}
