/*
 * Maps an Integer output state to a localized label from the StdPowerSource bundle. Codes 1, 2, 3,
 * 5, 6, 7 and 8 each select their own key. Any other integer, such as 4 or 0, yields the
 * OutputUnknown label, and a non-Integer value throws FormatterException with code 1.
 * UtilityLineStatusRule switches on the same codes to choose its events.
 */
package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The Formatter class which gives the correct value
 * for Output State Object. This class gets
 * the value from the Resource Bundle. It also gets
 * the message according to the locale.
 * 
 * 
 *
 */
public class OutputStateFormatter implements IFormatter
{
	private static final String  kOnBattery           = "OutputOnBattery";
	private static final String  kOnline              = "OutputOnline";
	private static final String  kSmartTrim           = "OutputSmartTrim";
	private static final String  kSmartBoost          = "OutputSmartBoost";
	private static final String  kOverload            = "OutputOverload";    
	private static final String  kOff                 = "OutputOff";
	private static final String  kUnknown             = "OutputUnknown";   
	private static final String  kSelfTest            = "OutputSelfTest";

	
	/**
	 * Creates a new instance.
	 */
	public OutputStateFormatter()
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


			// For example, 7 selects OutputOverload and 8 selects OutputSelfTest; the key is then
			// looked up in the requested locale's bundle, falling back through the standard
			// ResourceBundle chain.
			switch (intValue)
			{
			case 1:
				stringKey = kOnline;
				break;
			case 2:
				stringKey = kOnBattery;
				break;
			case 3:
				stringKey = kSmartBoost;
				break;
			case 5:
				stringKey = kOff;
				break;
			case 6:
				stringKey = kSmartTrim;
				break;
			case 7:
				stringKey = kOverload;
				break;
			case 8:
				stringKey = kSelfTest;
				break;
			default:
				stringKey = kUnknown;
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
