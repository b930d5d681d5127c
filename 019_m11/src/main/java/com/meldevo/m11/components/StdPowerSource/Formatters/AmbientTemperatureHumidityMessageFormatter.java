/*
 * Looks up localized text by message key. The one-argument format fills in the JVM default locale
 * and delegates to the two-argument format. That method loads the StdPowerSource resource bundle
 * for the locale and returns the string stored under the key passed in.
 */
package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

public class AmbientTemperatureHumidityMessageFormatter implements IFormatter
{

	public AmbientTemperatureHumidityMessageFormatter(String theMessageId, int theProbeNumber)
	{
		this.theProbeNumber = theProbeNumber;
		this.theMessageId = theMessageId;
	}


	public String format(Object theAmbientTemperatureHumidityMessageId)
			throws FormatterException, UnsupportedLocaleException
	{
		return format(theAmbientTemperatureHumidityMessageId, Locale.getDefault());
	}
	
	
	public String format(
		Object theAmbientTemperatureHumidityMessageId,
		Locale theLocale)
		throws FormatterException, UnsupportedLocaleException
	{
		String theReturn = null;
		ResourceBundle theStdPowerSourceBundle = ResourceBundle.getBundle(
												   "com.meldevo.m11.components.StdPowerSource.I18N.StdPowerSource",
												   theLocale);

		// The key must be a String, since any other type fails here with ClassCastException. A key
		// missing from the bundle makes getString throw MissingResourceException.
		String theAmbTempHumiMessageId = (String)theAmbientTemperatureHumidityMessageId;

		theReturn = theStdPowerSourceBundle.getString(theAmbTempHumiMessageId);			
		
		return theReturn;
	}
	
	
	private String theMessageId;
	private int theProbeNumber = 1;
	
}
