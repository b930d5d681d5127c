/*
 * Looks up a display name from a locale-chosen resource bundle stored under the path given at
 * construction, reading the key "name". The one-argument format uses the JVM default locale and
 * hands off to the locale-taking format, turning any failure there into a null result.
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
	// Class Constants
	private static final String kResourceBundle = "IISShutdownerletNames";
	private static final String kIISShutdownerletNameKey   = "name";
	private final String kIISShutdownerletName = "IIS Shutdownerlet";

	// Instance variables:  Variables particular to each instance
	private String theResourceFileLocation;

	/**
	 * Only the path is stored here; no bundle is loaded until format runs, so a bad path surfaces
	 * at each format call.
	 */
	public IISShutdownerletNameFormatter( String resourcePath )
	{
		if ( M11Debug.Invocations ) {
			M11Debug.enter(this);
		}
		
		theResourceFileLocation = resourcePath;
			
		if ( M11Debug.Invocations ) {
		   M11Debug.exit(this);
		}
	}
	
	
	public String format(Object o) 
	{
		if ( M11Debug.Invocations ) 
		{
			M11Debug.enter(this);
		}
		
		Locale locale = Locale.getDefault();
		
		// On success the lookup replaces this value, and the catch returns null, so a failed
		// lookup yields null, not this name.
		String nameAttrValue =  kIISShutdownerletName;
		
		try
		{
			nameAttrValue = format(o, locale);
		}

		catch(Exception e)
		{
			if ( M11Debug.Development ) {
				M11Debug.log(M11Debug.kSeverityDevelopment,"Default locale not supported");
			}
			
			if ( M11Debug.Invocations ) 
			{
				M11Debug.exit(this);
			}

			return null;
		}

		return nameAttrValue;
	}

	
	/**
	 * With resourcePath "res" the base name becomes "res/IISShutdownerletNames", and
	 * ResourceBundle tries variants such as fr_FR, then fr, before the base bundle.
	 */
	public String format(Object o, Locale locale) throws UnsupportedLocaleException
	{
		if ( M11Debug.Invocations ) 
		{
			M11Debug.enter(this);
		}
		
		// The bundle base name is built with File.separator, each separator then turned into
		// '/', so on Windows it contains no backslash.
		ResourceBundle rb = ResourceBundle.getBundle( (theResourceFileLocation+File.separator + kResourceBundle).replace( File.separatorChar, '/' ), locale );
		
		if ( M11Debug.Invocations ) 
		{
			M11Debug.exit(this);
		}

		// Throws MissingResourceException if the bundle found has no "name" entry.
		String userFriendlyAttrValue = rb.getString( kIISShutdownerletNameKey );

		return userFriendlyAttrValue;
	}

}
