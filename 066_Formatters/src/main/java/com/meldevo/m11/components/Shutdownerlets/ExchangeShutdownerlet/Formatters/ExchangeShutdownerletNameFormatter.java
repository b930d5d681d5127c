/*
 * Returns a localized display name read from a resource bundle under a directory chosen at
 * construction. The one-argument format supplies the JVM default locale and turns any failure into
 * null, while the two-argument format loads the bundle and reads its "name" key.
 */
package com.meldevo.m11.components.Shutdownerlets.ExchangeShutdownerlet.Formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class ExchangeShutdownerletNameFormatter implements IFormatter
{

	private final static String kResourceBundle = "ExchangeShutdownerletNames";
	private final static String kExchangeShutdownerletNameKey = "name";

	private final String kExchangeShutdownerletName = "Exchange Shutdownerlet";
	/**
	 * Directory prefix for the bundle base name, set once by the constructor and read on every
	 * lookup.
	 */
	private String theResourceFileLocation;

	public ExchangeShutdownerletNameFormatter(String aResourceFileLocation)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theResourceFileLocation = aResourceFileLocation;

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	public String format(Object anObject)
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// Read at call time, so a later change to the default locale affects later calls.
		Locale locale = Locale.getDefault();
		try
		{
			return format(anObject, locale);
		} catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log(M11Debug.kSeverityDevelopment, "Default locale not supported");

			if (M11Debug.Invocations)
				M11Debug.exit(this);

			// Any exception from the lookup, including a missing bundle or key, ends here as a
			// null result.
			return null;
		}
	}

	public String format(Object anObject, Locale aLocale) throws UnsupportedLocaleException
	{
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// The bundle base name joins the location and "ExchangeShutdownerletNames" with
		// File.separator, each then turned into '/'; a missing bundle or missing "name" key
		// throws a runtime exception rather than UnsupportedLocaleException.
		ResourceBundle bundle = ResourceBundle.getBundle((theResourceFileLocation + File.separator + kResourceBundle).replace(File.separatorChar, '/'),
				aLocale);

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		// The anObject argument is never read, so every object yields the same string for a given
		// locale and location.
		return bundle.getString(kExchangeShutdownerletNameKey);
	}
}
