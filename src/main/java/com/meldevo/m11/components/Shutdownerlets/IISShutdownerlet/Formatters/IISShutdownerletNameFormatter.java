/*
 * Returns a display name read from the "name" key of a resource bundle stored under a location
 * given at construction. The one-argument format uses the default locale and turns any exception
 * into null, while the two-argument format ignores the attribute object and lets lookup exceptions
 * reach the caller.
 */
package com.meldevo.m11.components.Shutdownerlets.IISShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class IISShutdownerletNameFormatter implements IFormatter
{

	private static final String kResourceBundle = "IISShutdownerletNames";
	private static final String kIISShutdownerletNameKey = "name";
	private final String kIISShutdownerletName =
		"IIS Shutdownerlet";
	
	/**
	 * Set only by the constructor and used as the bundle's path prefix; for example, "res" gives
	 * the base name "res/IISShutdownerletNames".
	 */
	private String theResourceFileLocation;
	
	public IISShutdownerletNameFormatter(String inResourceFileLocation)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theResourceFileLocation = inResourceFileLocation;
		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	public String format(Object inAttributeObject)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		Locale currentLocale = Locale.getDefault();

		try
		{
			// The catch below covers a missing bundle or key as well as an unsupported locale, and
			// each of them yields null.
			return (format(inAttributeObject, currentLocale));
		}
		catch (Exception inLocaleException)
		{
			if (M11Debug.Development)
			{
				M11Debug.log(M11Debug.kSeverityDevelopment, 
							 "Default locale not supported"); 
			}
			if (M11Debug.Invocations)
				M11Debug.exit(this);
			return null;
		}
	}

	public String format(Object inAttributeObject, Locale inLocale)
	  throws UnsupportedLocaleException
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// The base name joins the location, the platform file separator and
		// "IISShutdownerletNames", each separator then turned into the slash that ResourceBundle
		// expects; getBundle falls back through parent locales and throws
		// MissingResourceException if none match.
		ResourceBundle thisBundle =
						  ResourceBundle.getBundle((theResourceFileLocation +
												   File.separator +
												   kResourceBundle).replace(File.separatorChar, '/'),
												   inLocale);
		if (M11Debug.Invocations)
			M11Debug.exit(this);
		// Throws MissingResourceException when no bundle in the fallback chain defines "name".
		return thisBundle.getString(kIISShutdownerletNameKey);
						  	
	}

	
}
