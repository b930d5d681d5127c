/*
 * Converts an Integer bypass contactor state into a localized label from the StdPowerSource
 * bundle. A state of 2 gives the not-in-bypass text, 3 the in-bypass text, and any other number
 * the unknown text. Non-Integer input, including null or a Long, raises FormatterException with
 * code 1 before the bundle is loaded.
 */
package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class BypassContactorStateFormatter implements IFormatter
{
	private static final String  kInBypass           = "BypassContactorInBypass";
	private static final String  kNotInBypass        = "BypassContactorNotInBypass";
	private static final String  kCommUnknown        = "BypassContactorStateUnknown";

	
	/**
	 * Creates a new instance.
	 */
	public BypassContactorStateFormatter()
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


			// For example, 4 falls to the default branch and formats as the
			// BypassContactorStateUnknown text.
			switch (intValue)
			{
			case 2:
				stringKey = kNotInBypass;
				break;
			case 3:
				stringKey = kInBypass;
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
