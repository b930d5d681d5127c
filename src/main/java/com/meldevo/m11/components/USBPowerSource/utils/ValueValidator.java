/*
 * Accepts a value only if it equals one entry of a fixed list of allowed values, and exposes that
 * list.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.components.USBPowerSource.Interfaces.IValueValidator;

public class ValueValidator extends BaseValidator implements IValueValidator {
	
	private Object[] theValuesArray;

	public ValueValidator( Object[] theValues )
	{
		theValuesArray = theValues;
	}
	
	public Object[] getAllowedValues()
	{
		return( theValuesArray );
	}
	
	// returns true if the value is valid
	public boolean validateValue( Object value )
	{
		if ( value == null ) return false;
	
		for ( int i = 0; i < theValuesArray.length; i++ )
		{
			// Comparison uses the listed value's equals, and the first match returns true.
			if ( theValuesArray[i].equals( value ) ) return true;
		}
		
		return false;
	}
}
