package com.meldevo.m11.components.Shutdownerlets.SiebelShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class SiebelShutdownerletNameFormatter implements IFormatter
{
	//	Resource file key
	private final static String kSiebelShutdownerletNameKey = "name";
	private final static String kResourceBundle = "SiebelShutdownerletNames";
	
	//	String
	private final String kSiebelShutdownerletName = "Siebel Shutdownerlet";
	
	//	Resource File Path
	private String theResourceFileLocation;
	
	// *****************************************************************************
	/**  
	 * Constructor for SiebelShutdownerletNameFormatter object
	 * 
	 * @param  theResourceFileLocation  Path to Resource File
 	 */

	public SiebelShutdownerletNameFormatter(String theResourceFileLocation)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		this.theResourceFileLocation = theResourceFileLocation;
		
		if (M11Debug.Invocations) M11Debug.exit(this);
	}

	// *****************************************************************************
	/**  
	 * Returns the Siebel Shutdownerlet name for the default locale.
	 * 
	 * @param  theObject	The object to format (not used)
	 * @return	A String representing the Siebel Shutdownerlet name for the default
	 * locale, or null if it cannot be looked up
	 */
			
	public String format(Object theObject)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		String theLabel;
		Locale theLocale = Locale.getDefault(); //	get the default locale

		try
		{
			theLabel = format(theObject, theLocale); 	//	format the label based on the locale
		}
		catch (Exception anExceptione)
		{
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "Default locale not supported");
			// Logs exit only on the failure path; the success path returns without an exit entry.
			if (M11Debug.Invocations) M11Debug.exit(this);
			return null;
		}
		
		return theLabel;
	}
	// *****************************************************************************
	/**  
	 * Returns the Siebel Shutdownerlet name for the given locale, read from the
	 * resource bundle in the resource file location.
	 * 
	 * @param	theObject	The object to format (not used)
	 * @param	theLocale	The locale of the name of the Siebel Shutdownerlet
	 * @return	A String representing the Siebel Shutdownerlet name for the locale
	 * specified by theLocale
	 */
	
	public String format(Object theObject, Locale theLocale) throws UnsupportedLocaleException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
			
		// The base name joins the location and "SiebelShutdownerletNames" with File.separator, each
		// separator then turned into '/', so the bundle is resolved under that path; if no bundle
		// exists for theLocale or its fallbacks, getBundle throws MissingResourceException.
		ResourceBundle theSiebelShutdownerletNameBundle = ResourceBundle.getBundle(
			(theResourceFileLocation + File.separator + kResourceBundle).replace(File.separatorChar, '/'),
			theLocale);
			
		// Exit is logged before getString runs, so a failing key lookup leaves no matching exit
		// entry.
		if (M11Debug.Invocations) M11Debug.exit(this);
			
		// Throws MissingResourceException, not UnsupportedLocaleException, when the bundle lacks
		// the "name" key; the one-argument format catches it and returns null.
		return theSiebelShutdownerletNameBundle.getString(kSiebelShutdownerletNameKey);
	}
}
