package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class FloatFormatter implements IFormatter
{
    /**
     * Constructor for the FloatFormatter
     * @param theNumberOfDecimalDigits the Number of Decimal Digits to use
     */
    public FloatFormatter(int theNumberOfDecimalDigits)
    {
    	this.theNumberOfDecimalDigits = theNumberOfDecimalDigits;
    }

    /**
     * formats a float. This method uses the Locale.getDefault.
     * @param theFloat the float
     * @return the float formatted as a string.
     * @exception FormatterException thrown if the value specified is not a Number
     */
    public String format(Object theFloat)
    throws FormatterException, UnsupportedLocaleException
    {
			return format(theFloat, Locale.getDefault());
    }

    /**
     * formats a float. This method uses the Locale supplied as the parameter.
     * @param theFloat the float
     * @return the float formatted as a string.
     * @exception FormatterException thrown if the value specified is not a Number
     */
    public String format(Object theFloat, Locale theLocale)
    throws FormatterException, UnsupportedLocaleException
    {
    	String theFormattedFloat = null;
    	
    	// Any Number is accepted, including Integer and Long, and is converted to double first.
    	if(theFloat instanceof Number)
    	{
    	
			double theDouble = ((Number)theFloat).doubleValue();
			NumberFormat theNumberFormat = DecimalFormat.getInstance(theLocale);
			
			// Minimum and maximum are both set, so the output always has exactly this many
			// decimals. Example: 2 digits turns 3.1 into "3.10" and 3.146 into "3.15" under the
			// default rounding.
			theNumberFormat.setMinimumFractionDigits(theNumberOfDecimalDigits);
			theNumberFormat.setMaximumFractionDigits(theNumberOfDecimalDigits);
			// Grouping and the decimal separator follow the locale; for example, German uses a
			// comma for decimals.
			theFormattedFloat = theNumberFormat.format(theDouble);
    	}
    	else
    	{
    		throw new FormatterException(1);
    	}
    		
    	return theFormattedFloat;
    	
    }
    
    private int theNumberOfDecimalDigits;
}
