package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

public class IntegerFormatter implements IFormatter
{

	/**
	 * Constructor for the IntegerFormatter
	 */
	public IntegerFormatter()
	{
	}

	/**
	 * formats an Integer. This method uses the Locale.getDefault.
	 * @param theInteger the Integer
	 * @return the Integer formatted as a string.
	 * @exception FormatterException thrown if the value specified is not a Number
	 */
	public String format(Object theInteger)
	throws FormatterException, UnsupportedLocaleException
	{
		  return format(theInteger, Locale.getDefault());
	}

	/**
	 * formats an Integer. The Locale supplied as the parameter is not used.
	 * @param theInteger the Integer
	 * @return the Integer formatted as a string.
	 * @exception FormatterException thrown if the value specified is not a Number
	 */
	public String format(Object theInteger, Locale theLocale)
	throws FormatterException, UnsupportedLocaleException
	{
		String theFormattedInteger = null;
		
		// Any Number is accepted; intValue truncates fractions and can wrap large longs. Example:
		// 3.9 gives "3".
		if(theInteger instanceof Number)
		{
			int theInt = ((Number)theInteger).intValue();
				
			// No locale grouping is applied, so 12345 is always "12345".
			theFormattedInteger = Integer.toString(theInt);
		}
		else
		{
			throw new FormatterException(1);
		}
			
		return theFormattedInteger;
		
	}
		
}
