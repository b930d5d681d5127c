/*
 * Combines validation and two-way conversion over a pair of parallel value arrays, one in
 * component format and one in device format. The arrays are either given directly or built lazily:
 * the first call that finds them unset asks the device translator for a two-element integer range
 * and fills them from start to end by the step. Both arrays hold the same values by default, since
 * the format hook returns its input; subclasses can change the step and the component-side values
 * through the protected hooks.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValueValidator;

public class ValueValidatorConverter implements IValueValidator, IConverter {
	
	/**
	 * Stays null until set directly or until a range query succeeds; each public method that needs
	 * it treats null as a reason to query again.
	 */
	private Object[] theValuesArray_m11 = null;
	private Object[] theValuesArray_dev = null;
	private IDeviceTranslator theDT = null;
	private ObjectId theOID = null;
	/**
	 * Distance between generated values; the default of 1 produces every integer in the range.
	 */
	private int theValueStep = 1;
	
	public ValueValidatorConverter( Object[] theComponentValues,
									Object[] theDeviceValues )
	{
		setValuesMap( theComponentValues, theDeviceValues );
	}
		
	public ValueValidatorConverter( IDeviceTranslator theDT_, ObjectId theObjId_ )
	{
		theDT = theDT_;
		theOID = theObjId_;
	}
	
	// implementation for IValueValidator
	public Object[] getAllowedValues()
	{
		if ( theValuesArray_m11 == null )
		{
			initValuesMap();
		}
		
		return( theValuesArray_m11 );
	}
	
	// returns true if the value is valid
	public boolean validateValue( Object value )
	{
		boolean result = false;
		
		if ( value != null )
		{
			if ( theValuesArray_m11 == null )
			{
				initValuesMap();
			}
			
			if ( theValuesArray_m11 != null )
			{
				for ( int i = 0; !result && i < theValuesArray_m11.length; i++ )
				{
					if ( theValuesArray_m11[i].equals( value ) ) result = true;
				}
			}
		}
		
		return( result );
	}

	
	// implementation for IConverter
	
	// converts m11 format to device format	
	public Object convertToDeviceFormat( Object value ) throws InvalidValueException
	{
		Object result = null;
		
		if ( value == null )
		{
			throw( new InvalidValueException() );
		}
		
		
		if ( theValuesArray_m11 == null )
		{
			initValuesMap();
		}
		
		if ( theValuesArray_m11 == null )
		{
			throw( new InvalidValueException() );
		}
		
		
		
		// The first matching index wins, and a null device entry counts the same as no match.
		for ( int i = 0; i < theValuesArray_m11.length && i < theValuesArray_dev.length; i++ )
		{
			if ( value.equals( theValuesArray_m11[i] ) )
			{
				result = theValuesArray_dev[i];
				break;
			}
		}
		
		if ( result == null )
		{
			throw( new InvalidValueException() );
		}
		
		return( result );
	}

	
	// converts device format to m11 format
	public Object convertToComponentFormat( Object value ) throws InvalidValueException
	{
		Object result = null;
		
		if ( value == null )
		{
			throw( new InvalidValueException() );
		}
		
		if ( theValuesArray_m11 == null )
		{
			initValuesMap();
		}
		
		if ( theValuesArray_m11 == null )
		{
			throw( new InvalidValueException() );
		}
		
		
		for ( int i = 0; i < theValuesArray_m11.length && i < theValuesArray_dev.length; i++ )
		{
			if ( value.equals( theValuesArray_dev[i] ) )
			{
				result = theValuesArray_m11[i];
				break;
			}
		}
		
		if ( result == null )
		{
			throw( new InvalidValueException() );
		}
				
		return( result );

	}
	
	
	
	protected void initValuesMap()
	{
		
		
		// Clearing first means a failed or malformed query leaves the map unset, so callers reject
		// the value and the next call retries the query.
		theValuesArray_m11 = null;
		theValuesArray_dev = null;
		
		if ( theDT != null && theOID != null )
		{
			try
			{
				Object rangeObj = null;
				
				rangeObj = theDT.queryRange( theOID.toString() );
				
				if ( rangeObj != null && rangeObj instanceof Integer[] )
				{
					Integer[] range = (Integer[]) rangeObj;
					// Only a start and end pair is used; any other length leaves the map unset.
					if ( range != null && range.length == 2 )
					{
						int startValue = range[0].intValue();
						int endValue = range[1].intValue();
						// The step hook runs first so that the value list is built with the
						// adjusted step.
						updateStepValue( startValue, endValue );
						updateAllowedValues( startValue, endValue );
					}
				}
			}catch ( Exception e )
			{
				// range not available; the values map stays unset
			}
			
		}
		
	}
	
	// hook for subclasses to adjust the step from the queried range
	protected void updateStepValue( int startValue, int endValue )
	{
		
	}
	
	protected void updateAllowedValues( int startValue, int endValue )
	{
	 int step = getStepValue();
	 int direction = step;
	 int index = startValue;
	 
	 // A negative step fills from endValue downward, so the same range is covered in reverse
	 // order.
	 if ( direction < 0 )
	 {
	 	direction = -step;
	 	index = endValue;
	 }
		
	 // Example: start 0, end 10 and step 2 give 10 / 2 + 1 = 6 values, 0 through 10; step -2 gives
	 // 10, 8, down to 0.
	 int allocLength = ( ( endValue - startValue ) / direction + 1 );
	 
	 Integer[] valuesArray = new Integer[allocLength];
	 
	 for ( int i = 0; i < valuesArray.length; i++, index += step )
	 {
	 	valuesArray[i] = new Integer( index );
	 }
	 
	 // The generated integers always become the device values; only the component side passes
	 // through the format hook.
	 setValuesMap( convertAllowedFormat( valuesArray ), valuesArray );
	}
	
	protected void setValuesMap( Object[] m11Values, Object[] devValues )
	{
		theValuesArray_m11 = m11Values;
		theValuesArray_dev = devValues;
	}
	
	protected void setStepValue( int stepValue )
	{
		theValueStep = stepValue;
	}
	
	protected int getStepValue()
	{
		return( theValueStep );
	}
	
	protected Object[] convertAllowedFormat( Object[] inputValuesArray )
	{
		return( inputValuesArray );

	}

}
