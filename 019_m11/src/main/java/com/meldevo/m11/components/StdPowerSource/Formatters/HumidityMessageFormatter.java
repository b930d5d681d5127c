/*
 * Resolves a message key to localized text. Calling format without a locale uses the JVM default
 * locale. Both paths end in one lookup of the passed key in the StdPowerSource resource bundle for
 * that locale, so the result depends only on the argument and the locale.
 */
package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class HumidityMessageFormatter implements IFormatter
{

	public HumidityMessageFormatter(String theMessageId, int theProbeNumber)
	{
		this.theProbeNumber = theProbeNumber;
		this.theMessageId = theMessageId;
	}


	public String format(Object theHumidityMessageId)
			throws FormatterException, UnsupportedLocaleException
	{
		return format(theHumidityMessageId, Locale.getDefault());
	}
	
	
	public String format(
		Object theHumidityMessageId,
		Locale theLocale)
		throws FormatterException, UnsupportedLocaleException
	{
		String theReturn = null;
		ResourceBundle theStdPowerSourceBundle = ResourceBundle.getBundle(
												   "com.meldevo.m11.components.StdPowerSource.I18N.StdPowerSource",
												   theLocale);
		
		// A non-String argument throws ClassCastException here, and a null key makes getString
		// throw NullPointerException.
		String theHumidityId = (String)theHumidityMessageId;

		theReturn = theStdPowerSourceBundle.getString(theHumidityId);							 
		
		return theReturn;
	}
	
	private String theMessageId;
	private static final String kTempInRange = "InternetTempInRange";
	private static final String kTempExceeded = "InternalTempExceeded";
	private static final String kUnknown = "InternalTempUnknown";
	private int theProbeNumber = 1;
}
