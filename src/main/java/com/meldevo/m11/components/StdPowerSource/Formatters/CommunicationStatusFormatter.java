/*
 * Converts an Integer communication status into a localized label from the StdPowerSource bundle.
 * A status of 1 gives the established text, 2 the not-established text, and any other number the
 * unknown text. Anything that is not an Integer, null included, raises FormatterException with
 * code 1 before the bundle is loaded.
 */
package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class CommunicationStatusFormatter implements IFormatter
{
	private static final String  kCommEstablished           = "CommunicationsEstablished";
	private static final String  kCommNotEstablished        = "CommunicationsNotEstablished";
	private static final String  kCommUnknown        = "CommunicationsUnknown";

	
	/**
	 * Creates a new instance.
	 */
	public CommunicationStatusFormatter()
	{
		super();
	}

	/**
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
	 */
	public String format(Object value) throws FormatterException,
	UnsupportedLocaleException
	{
		// Delegates to the two-argument form with the JVM default locale.
		return format(value, Locale.getDefault());
	}

	/**
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object,
	 *      java.util.Locale)
	 */
	public String format(Object value, Locale locale) 
	                                     throws FormatterException,
	UnsupportedLocaleException
	{
		String rtnValue = null;
		String stringKey = null;

		if (value instanceof Integer)
		{
			int intValue = ((Number) value).intValue();
			ResourceBundle rb = ResourceBundle.getBundle(
					"com.meldevo.m11.components.StdPowerSource.I18n.StdPowerSource", locale);


			// For example, 0 or 3 falls to the default branch and yields the CommunicationsUnknown
			// text.
			switch (intValue)
			{
			case 1:
				stringKey = kCommEstablished;
				break;
			case 2:
				stringKey = kCommNotEstablished;
				break;
			default:
				stringKey = kCommUnknown;
			}
			rtnValue = rb.getString(stringKey);
		}
		else
		{
			throw new FormatterException(1);
		}
		
		return rtnValue;
	}


}
