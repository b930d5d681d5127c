package com.meldevo.m11.components.Shutdownerlets.OSShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.DEBUG;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class
OSShutdownerletNameFormatter
	implements
		IFormatter
{
	
	private static final String kResourceBundle = "OSShutdownerletNames"; //$NON-NLS-1$
	private static final String kOSShutdownerletNameKey = "name"; //$NON-NLS-1$
	private final String kOSShutdownerletName = "OS Shutdownerlet"; //$NON-NLS-1$
	
	private String theResourceFileLocation;
	
	
	public
	OSShutdownerletNameFormatter(
		String	anOSShutdownerletConfigDirPath
	)
	{
		theResourceFileLocation = anOSShutdownerletConfigDirPath;
	}
	
	
	/**
	 * The argument is ignored; the formatted name depends only on the locale.
	 */
	public String
	format(
		Object	iUnused
	)
	{
		String	res				= null;
		Locale	defaultLocale	= Locale.getDefault();

		try
		{
			// Any exception from the locale-specific overload, including a missing bundle or key,
			// is caught here, so this method returns null instead of throwing.
			res = format( iUnused, defaultLocale );
		}
		catch ( Exception e )
		{
			DEBUG.Log( kOSShutdownerletName, "format: Default locale not supported" ); //$NON-NLS-1$
			res = null;
		}
		
		return res;
	}
	
	
	public String
	format(
		Object	iUnused,
		Locale	aLocale
	)
	throws
		UnsupportedLocaleException
	{
		// The base name joins the config directory path and "OSShutdownerletNames" with the
		// platform file separator, each separator then turned into the slash that ResourceBundle
		// expects; lookup falls back through parent locales per ResourceBundle
		// rules.
		ResourceBundle	currentResourceBundle	= ResourceBundle.getBundle( ( theResourceFileLocation + File.separator + kResourceBundle ).replace( File.separatorChar, '/' ), aLocale );
		String			res						= currentResourceBundle.getString( kOSShutdownerletNameKey );

		return res;
	}
}
