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
 * Formatter that ignores the event and returns the fixed text under key Run_Time_Exceeded from the
 * RunTimeVerifier bundle. Serializable with a transient static logger, so only the resource
 * location travels.
 */
public class RunTimeExceededFormatter implements IFormatter, Serializable {

	private final static transient Logger logger = LogManager.getLogger(RunTimeExceededFormatter.class);	
	private final static String kResourceBundle = "RunTimeVerifier";
	private final static String kSeparator = ".";
	private final static String kNameKey = "Run_Time_Exceeded";
	private String theResourceFileLocation;

	public RunTimeExceededFormatter(String theResourceFileLocation) {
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
		// An UnsupportedLocaleException is only logged at info level; any other failure is logged
		// as an error. Either way the caller gets null, never an exception.
		try {
			return format(anObj, currentLocale);
		} catch (UnsupportedLocaleException e) {
			logger.info("Default locale not supported");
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
		// The bundle base name is the resource location plus ".RunTimeVerifier", so a location of
		// "res" loads "res.RunTimeVerifier" for the locale.
		return Utils.getResourceString(theResBundle, kNameKey);    	
    }
    
}
