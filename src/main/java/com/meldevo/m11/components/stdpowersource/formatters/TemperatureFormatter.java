/*
 * Formats a Number holding a Celsius temperature with two decimals and a degree suffix. When the
 * locale's country is the United States, the value is first converted to Fahrenheit and marked °F.
 * Every other locale, including one with no country, keeps Celsius and gets °C. The one-argument
 * form uses the JVM default locale.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.NumberFormat;
import java.util.Locale;

public class TemperatureFormatter implements IFormatter {
	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = 6568152285327578387L;
	private static final String kFahrenheitSuffix = "\u00b0F";
	private static final String kCelsiusSuffix = "\u00b0C";
	private static final int kTemperatureDecimalDigits = 2;

	/**
	 * @see IFormatter#format(Object)
	 */
	public String format(Object data) throws FormatterException, UnsupportedLocaleException {
		return format(data, Locale.getDefault());
	}

	/**
	 * @see IFormatter#format(Object, Locale)
	 */
	@SuppressWarnings("boxing")
public String format(Object theDataObject, Locale theLocale) throws FormatterException, UnsupportedLocaleException {
		float aTempValue;
		NumberFormat aFormatter;
		StringBuilder aTempBuilder;
		if ( theDataObject instanceof Number ) {
			// Narrowed to float, which keeps about seven significant digits.
			aTempValue = ((Number) theDataObject).floatValue();
			// Only the country is compared, so any language paired with the US country converts.
			if ( theLocale.getCountry().equals(Locale.US.getCountry()) ) {
				aTempValue = convertCelsiusToFahrenheit(aTempValue);
			}
			// A new NumberFormat per call, so locale grouping and decimal symbols apply, for
			// example "25,00°C" under Locale.GERMANY.
			aFormatter = NumberFormat.getInstance(theLocale);
			
			aFormatter.setMinimumFractionDigits(kTemperatureDecimalDigits);
			aFormatter.setMaximumFractionDigits(kTemperatureDecimalDigits);

			aTempBuilder = new StringBuilder(aFormatter.format(aTempValue));
			if ( theLocale.getCountry().equals(Locale.US.getCountry()) ) {
				aTempBuilder.append(kFahrenheitSuffix);
			} else {
				aTempBuilder.append(kCelsiusSuffix);
			}
			return aTempBuilder.toString();
		} else {
			throw new FormatterException(1);
		}
	}
	
	/**
	 * Convert value from Celsius to Fahrenheit.
	 */
	private float convertCelsiusToFahrenheit(float theTempValue) {
		// 25 gives 9*25/5+32 = 77, printed as "77.00°F" in Locale.US.
		return (9*theTempValue/5 + 32); 
	}
}
