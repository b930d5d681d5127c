/*
 * Formats any Number with a fixed count of decimal places, chosen when the formatter is built. The
 * output uses the locale's decimal and grouping symbols, and the one-argument format uses the JVM
 * default locale.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * This formatter is used to display floats with specified number of decimal digits.
 */
public class FloatFormatter implements IFormatter {
	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = 355788135217189591L;

	/**
	 * Set as both the minimum and maximum fraction digits, so the output shows exactly this many
	 * decimals.
	 */
	private int theNumberOfDecimalDigits;
	public FloatFormatter(int theNumberOfDecimalDigits) {
		this.theNumberOfDecimalDigits = theNumberOfDecimalDigits; 
	}

	/**
	 * @see IFormatter#format(Object)
	 */
	public String format(Object data) throws FormatterException, UnsupportedLocaleException {
		return format(data, Locale.getDefault());
	}

	/**
	 * @see IFormatter#format(Object, Locale)
	 */
	public String format(Object theDataObject, Locale theLocale) throws FormatterException, UnsupportedLocaleException {
		double aFloatValue;
		NumberFormat aFormatter;
		
		if ( theDataObject instanceof Number ) {
			// Every Number is converted to double; a Long beyond 2^53 may lose its lowest digits
			// here.
			aFloatValue = ((Number) theDataObject).doubleValue();
			aFormatter = NumberFormat.getInstance(theLocale);
			
			// With 2 digits, 1234.5 in Locale.US gives "1,234.50" and 3.14159 gives "3.14"; with 0
			// digits, 3.14159 gives "3".
			aFormatter.setMinimumFractionDigits(theNumberOfDecimalDigits);
			aFormatter.setMaximumFractionDigits(theNumberOfDecimalDigits);

			return aFormatter.format(aFloatValue);
		} else {
			throw new FormatterException(1);
		}
	}
}
