package com.meldevo.m11.components.Shutdownerlets.IISShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class IISShutdownerletNameFormatter
	implements IFormatter
{
// Member Variables
	private static final String 	kIISShutdownerletNameKey = "name";

	private static final String 	kResourceBundle = "IISShutdownerletNames";

	private String 					theResourceFileLocation;



/**
 * <br><b>Description: </b> initializes Formatter
 *
 * <br><b>Purpose: </b> Storing the location of resource file
 *
 */

	public IISShutdownerletNameFormatter(String resourceFileLocation)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);

		theResourceFileLocation = resourceFileLocation;

		if (M11Debug.Invocations) M11Debug.exit(this);
	}


/**
 * <br></br> Description: 	Return name of IISShutdownerlet for the default locale
 *
 * <br></br> More:    ResourceBundle			
 *
 * @return formatted String of IISShutdownerlet name, or null if the default locale is not supported
 *		
 */

	public String format(Object object)
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		//use server's current default locale;
		Locale locate = Locale.getDefault();

		// check to see if current locale is supported, if not null is returned
		try
		{
			// Any exception from the two-argument format, including a missing bundle or a missing
			// "name" key, is caught here and turns into a null result.
			return format(object,locate);
		}
		catch (Exception e)
		{
			if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "Default locale not supported");
		}
							
		// The exit trace is reached only on the failure path; a successful return skips it.
		if (M11Debug.Invocations) M11Debug.exit(this);
		return null;
	}



/**
 * <br></br> Description: 	Return name of IISShutdownerlet for the given locale
 *
 * <br></br> More:    ResourceBundle			
 *            
 * @param object		object to format
 * @param locate		locale of resource file
 *
 * @return formatted String of IISShutdownerlet name
 *		
 */

	public String format(Object object, Locale locate)
	   throws UnsupportedLocaleException
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		
		// The base name joins the stored location, File.separator and the bundle name, each
		// separator then turned into '/', so ResourceBundle resolves it as a package path. A
		// missing bundle throws MissingResourceException, not UnsupportedLocaleException.
		ResourceBundle resourceBundle = ResourceBundle.getBundle((theResourceFileLocation + File.separator + kResourceBundle).replace(File.separatorChar, '/'), locate);
	    
		if (M11Debug.Invocations) M11Debug.exit(this);
		// Throws MissingResourceException if the bundle has no "name" key.
		return resourceBundle.getString(kIISShutdownerletNameKey);
	}


// Constants

	private final String kIISShutdownerletName = "IIS Shutdownerlet";
}
