/*
 * Looks up a localized display name under the key "name" in a resource bundle found below a
 * configured path; the passed object is not used in the lookup. The one-argument format uses the
 * default locale and turns any failure into a logged null.
 */
package com.meldevo.m11.components.Shutdownerlets.OSShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.DEBUG;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class OSShutdownerletNameFormatter implements IFormatter
{
	private static final String kResourceBundle = "OSShutdownerletNames";
	private static final String kOSShutdownerletNameKey = "name";
	private final String kOSShutdownerletName = "OS Shutdownerlet";
	private String theResourceFileLocation;
	
	public OSShutdownerletNameFormatter(String pathToResources)
	{
		// Used as the prefix of the bundle's base name.
		theResourceFileLocation = pathToResources;
	}
	
	public String format(Object obj)
	{
		Locale locale = Locale.getDefault();
		try {
			return format(obj, locale);
		}
		catch(Exception e)
		{
			// Any exception, including a bundle or key that cannot be found, ends here.
			DEBUG.Log(kOSShutdownerletName, "format: Default locale not supported");
			return null;
		}
	}
	
	public String format(Object obj, Locale locale) throws UnsupportedLocaleException
	{
		ResourceBundle bundle = 
		    ResourceBundle.getBundle((theResourceFileLocation + "/" + kResourceBundle).replace(File.separatorChar, '/'), locale);
		return bundle.getString(kOSShutdownerletNameKey);
	}
}
