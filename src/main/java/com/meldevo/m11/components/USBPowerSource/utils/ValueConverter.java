/*
 * Maps values one-to-one between component and device formats using two parallel arrays, where the
 * entry at index i in one array pairs with the entry at index i in the other.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

public class ValueConverter extends BaseConverter implements IConverter {
	
	private Object[] theComponentValuesArray;
	private Object[] theDeviceValuesArray;
	
	public ValueConverter( Object[] theComponentValues,
							Object[] theDeviceValues )
	{
		theComponentValuesArray = theComponentValues;
		theDeviceValuesArray = theDeviceValues;
	}
	
		
	
	// converts m11 format to device format	
	public Object convertToDeviceFormat( Object value ) throws InvalidValueException
	{
		
		// Only indexes present in both arrays are searched, and the first equal entry wins, so a
		// later duplicate is never reached.
		for ( int i = 0; i < theComponentValuesArray.length && i < theDeviceValuesArray.length; i++ )
		{
			if ( value.equals( theComponentValuesArray[i] ) )
			{
				return( theDeviceValuesArray[i] );
			}
		}
		
		// A value with no pairing is rejected rather than passed through unchanged.
		throw( new InvalidValueException() );
	}

	
	// converts device format to m11 format
	public Object convertToComponentFormat( Object value ) throws InvalidValueException
	{
		for ( int i = 0; i < theComponentValuesArray.length && i < theDeviceValuesArray.length; i++ )
		{
			if ( value.equals( theDeviceValuesArray[i] ) )
			{
				return( theComponentValuesArray[i] );
			}
		}
		
		throw( new InvalidValueException() );

	}
	
}
