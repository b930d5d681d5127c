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
 * Formatter that ignores the event and returns the fixed text under key
 * Run_Time_Threshold_CmdFile_Cleared from the RunTimeVerifier bundle. Only the resource location
 * is instance state.
 */
public class RunTimeThresholdCmdFileClearedFormatter implements IFormatter, Serializable {

	private final static transient Logger logger = LogManager.getLogger(RunTimeThresholdCmdFileClearedFormatter.class);
	private final static String kResourceBundle = "RunTimeVerifier";
	private final static String kSeparator = ".";
	private final static String kNameKey = "Run_Time_Threshold_CmdFile_Cleared";
	private String theResourceFileLocation;

	/**
	 * Constructor.
	 */
	public RunTimeThresholdCmdFileClearedFormatter(String theResourceFileLocation) {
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
		// An UnsupportedLocaleException is only logged at info level and other failures as errors.
		// In both cases null is returned instead of an exception.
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
		// The bundle base name is the resource location plus ".RunTimeVerifier". The event
		// argument is never read, so the output depends only on the locale.
		return Utils.getResourceString(theResBundle, kNameKey);
    }
}
