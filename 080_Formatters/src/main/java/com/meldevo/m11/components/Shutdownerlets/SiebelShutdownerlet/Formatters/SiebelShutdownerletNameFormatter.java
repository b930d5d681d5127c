package com.meldevo.m11.components.Shutdownerlets.SiebelShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formats the Siebel Shutdownerlet name
 * This class is localizable; it loads and formats the name
 * based on the contents of the SiebelShutdownerletNames file.
 *
 */
public class SiebelShutdownerletNameFormatter implements IFormatter
{
	/**
	 * The name of the properties bundle holding localized values,
	 * and the key of the name within it.
	 *
	 */
	static private final String  kResourceBundle               =  "SiebelShutdownerletNames";
	static private final String  kSiebelShutdownerletNameKey   =  "name";

	//Default Shutdownerlet name
	private final  String	   kSiebelShutdownerletName		   =  "Siebel Shutdownerlet";
	//Location of the resource bundle
	private String theResourceFileLocation;
	/**
	 * The constructor
	 * <P>
	 * @param theResourceFileLocation	Resource location.
	 *
	 */
	public SiebelShutdownerletNameFormatter(String theResourceFileLocation)
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		// The location is stored without a check. A null value ends up as the text "null" in the
		// bundle base name.
		this.theResourceFileLocation = theResourceFileLocation;
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	/**
	 * Formats the Shutdownerlet name
	 * given the default locale.
	 * <P>
     * @param name The object being formatted.
	 */
	public String format(Object name)
	{

		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		Locale current;
		// The default locale is read on every call, so a change to it applies to the next format.
		current = Locale.getDefault();

		try
		{
	        return format(name, current);
		} 
		catch (Exception ex)
		{
			if(M11Debug.Development)
			{
				M11Debug.log(M11Debug.kSeverityDevelopment, "Default locale not supported");
			}
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
			// Any failure in the two-argument format, such as a missing bundle or key, ends here
			// and gives null rather than an exception.
			return null;
		}

	}

	/**
	 * Formats the Shutdownerlet name
	 * given the passed in locale.
	 * <P>
     * @param name The object being formatted.
     * @param locale the locale being used.
	 */
	public String format(Object name, Locale locale) throws UnsupportedLocaleException
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
	
		// Each call rebuilds the bundle base name from the location and File.separator, each
		// separator then turned into '/'. getBundle
		// tries the most specific locale variant first and falls back toward the base bundle. If
		// none is found it throws MissingResourceException, which is unchecked.
		ResourceBundle RB = ResourceBundle.getBundle((theResourceFileLocation+File.separator+kResourceBundle).replace(File.separatorChar, '/'), locale);
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		// If the bundle has no "name" key, this throws MissingResourceException instead of
		// returning null.
		return RB.getString(kSiebelShutdownerletNameKey);
	}
}
