/*
 * Keeps two index-aligned arrays, allowed values in component format and the matching device
 * values, and converts and validates by looking values up in them. Either the arrays are given
 * directly, or they are built lazily from a device translator: the first getter or converter to
 * find them null calls initValuesMap, which queries a min/max range. It then lets updateStepValue
 * set a step and has updateAllowedValues fill both arrays, with convertAllowedFormat turning
 * device values into component values. getSmallConvertedValue and getLargeConvertedValue snap an
 * unmatched reading to a neighbouring allowed value.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValueValidator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

public class ValueValidatorConverter implements IValueValidator, IConverter
{
	/**
	 * Entry i of this array pairs with entry i of theValuesArray_dev; null means not built yet.
	 */
	private Object[] theValuesArray_m11 = null;
	private Object[] theValuesArray_dev = null;
	private IDeviceTranslator theDT = null; 
	private ObjectId theOID = null;

	/**
	 * The default of 1 gives an ascending list from min to max unless a subclass sets another
	 * step.
	 */
	private int theValueStep = 1;
	
	/**
	 * The constructor for this class
	 * @param classValues The values allowed in component format.
	 * @param deviceValues The matching values in device format.
	 */
	public ValueValidatorConverter(Object[] classValues, Object[] deviceValues)
	{
		setValuesMap(classValues,deviceValues);
	}
	
	/**
	 * Leaves the arrays null, so they are built from the queried range on first use.
	 */
	public ValueValidatorConverter(IDeviceTranslator aDT, ObjectId OID)
	{
		theDT = aDT;
		theOID = OID;
	}
	/**
	 * Return the values that a modifiable type capable value could take.
	 */
	public Vector getAllowedValues()
	{
		// Returns a copy, so callers cannot change the stored array; if the range cannot be built
		// the Vector is empty.
		if (theValuesArray_m11 == null){
			initValuesMap();
		}
		if (theValuesArray_m11 == null){
			return new Vector();
		}
		Vector v =  new Vector(theValuesArray_m11.length);
		
		for(int i = 0; i < theValuesArray_m11.length ; i++)
		{
			v.addElement(theValuesArray_m11[i]);
		}
		return v;
	}

	/**
	 * This method validates a value.
	 * @param newObject Value to validate.
	 * @return true if the object has been validate, false if not.
	 */
	public boolean validateValue(Object newObject)
	{
		boolean isValid = false;
		if (newObject != null) 
		{ 
			// A null input returns false without triggering initialisation.
			if (theValuesArray_m11 == null){
				initValuesMap();
			}
		
			if(theValuesArray_m11 != null)
			{
				for(int i = 0; !isValid && i < theValuesArray_m11.length; i++)
				{
					if (theValuesArray_m11[i].equals(newObject))
					{
						isValid = true;
					}
				}
			}
		}
		return isValid; 
	}
	

	/**
	 * This method converts a value in component format to a value in device
	 * format
	 * @param	deviceValue A value in component format 
	 * @return	value coverted	A value in device format
	 * @throws	InvalidValueException
	 */
	public Object convertToDeviceFormat(Object deviceValue) throws InvalidValueException
	{
		Object theValue = null;
		if(deviceValue == null)
		{
			throw new InvalidValueException();
		}
		else
		{
			if (theValuesArray_m11 == null){
				initValuesMap();
			}
			
			if(theValuesArray_m11 == null)
			{
				throw new InvalidValueException();
			}
			else
			{
				// Despite its name, the parameter holds a component value; the first equal entry
				// wins, so with duplicates the lowest index decides.
				for(int i = 0; (i < theValuesArray_m11.length && i < theValuesArray_dev.length) ; i++)
				{
					if ((deviceValue.equals(theValuesArray_m11[i])))
					{
						theValue =  theValuesArray_dev[i];
					    break;
					}
				}
				if (theValue == null)  //value not found
				{
					throw new InvalidValueException("No device value could be found for component value: " + deviceValue.toString());
				}
			}
		}
		return theValue;
	}

	/**
	 * This method converts a value in device format to a value in component 
	 * format
	 * @param	componentValue		  Value in device format
	 * @return	Object		 value in component format
	 * @throws	InvalidValueException
	 */
	public Object convertToComponentFormat(IUsageData componentValue) throws InvalidValueException
	{
		Object theValue = null;
		if(componentValue == null)
		{
			throw new InvalidValueException("object null");
		}
		else
		{
			if (theValuesArray_m11 == null){
				initValuesMap();
			}
			if(theValuesArray_m11 == null)
			{
				throw new InvalidValueException("theValuesArray null");
			}
			else
			{
			    for(int i = 0; (i < theValuesArray_m11.length && i < theValuesArray_dev.length) ; i++)
				{
			 	 // Matching is by text, so a device reading of Integer 120 matches a stored "120"
			 	 // string.
			 	 if ((componentValue.toString().equals(theValuesArray_dev[i].toString())))
					{
						theValue =  theValuesArray_m11[i];
						if (M11Debug.Development) M11Debug.log("OK " + theValue);
						break;
					}
				}
			 	if (theValue == null)  //value not found
			 	{
                    throw new InvalidValueException(String.format("No component value could be found for device value: %s", componentValue.toString()));
			 		
			 	}
			}
		}
		return theValue;
	}
	
	
	protected void initValuesMap()
	{
		theValuesArray_m11 = null;
		theValuesArray_dev = null;
		// Without a translator and object id the arrays stay null, and the converters then throw.
		if ((theDT != null)&&(theOID != null))
		{
			try
			{
				// A range that is not an Integer[] of two entries, or any query error, is logged
				// in development builds and leaves the arrays null.
				Integer[] tRange = (Integer[]) theDT.queryRange(theOID.toString());
				
				if ((tRange != null) && (tRange.length == 2))
				{
					int min = tRange[0];
					int max = tRange[1];
					updateStepValue(min, max);
					updateAllowedValues(min, max);
				}
			}
			catch(Exception e)
			{
				if (M11Debug.Development) M11Debug.log(e);
			}
		}
		
	}
	/**
	 * Subclasses set the step here through setStepValue before updateAllowedValues runs.
	 */
	protected void updateStepValue(int aMinValue, int aMaxValue)
	{
		// Empty method, for overriding purposes.
	}
	/**
	 * Requires a nonzero step. A negative step walks down from the maximum. For min 10, max 20,
	 * step -4: step 4, start 20, size 10/4+1 = 3. Since 10%4 is not 0, a fourth slot gets 10,
	 * giving [20, 16, 12, 10]. With step 1 the list is min..max inclusive.
	 */
	protected void updateAllowedValues(int aMinValue, int aMaxValue)
	{
		int stepValue = getStepValue();
		int start = aMinValue;
		int step = stepValue;
		boolean isNeg = false;
		if (step < 0)
		{
			step = stepValue * -1;
			start = aMaxValue;
			isNeg = true;
		}
		int size = (aMaxValue - aMinValue)/step + 1;
		Integer[] listTmp;
		// when the step does not divide the range, the far end is appended
		if (((aMaxValue - aMinValue)%step) != 0)
		{
			listTmp = new Integer[size + 1];
			if (isNeg)
			{
				// On a descending walk the far end is the minimum, so the range ends stay in the
				// list.
				listTmp[size] = aMinValue;
			}
			else
			{
				listTmp[size] = aMaxValue;
			}
		}
		else
		{
			listTmp = new Integer[size];
		}
		int value = start;
		for(int i=0;i < size; i++)
		{
			listTmp[i] = new Integer(value);
			value = value + stepValue;
		}
		// The Integer values serve as the device array; the component array is whatever the hook
		// returns, the same array by default.
		Object[] list = convertAllowedFormat(listTmp);
		setValuesMap(list, listTmp);
	}

	protected void setValuesMap(Object[] aClassValues, Object[] aDeviceValues)
	{
		theValuesArray_m11 = aClassValues;
		theValuesArray_dev = aDeviceValues;
	}
	
	protected void setStepValue(int aStep)
	{
		theValueStep = aStep;
	}
	protected int getStepValue()
	{
		return theValueStep;
	}
	/**
	 * Hook for subclasses to convert the allowed device values into the
	 * component format.
	 */
	protected Object[] convertAllowedFormat(Object[] aObjectList)
	{
		return aObjectList;
	}
	
	protected void clearValueArrays()
	{
		theValuesArray_m11 = null;
		theValuesArray_dev = null;
	}

	/**
	 * Returns the largest allowed value not above the reading, or the smallest allowed value if
	 * the reading is below all of them. It scans from the large end in whichever order the array
	 * is stored. For [20, 16, 12, 10] and reading 15, the descending branch skips 20 and 16 and
	 * returns 12. Non-numeric text or an empty array is caught, leaving the result null, which
	 * then throws.
	 */
	protected Object getSmallConvertedValue(IUsageData componentValue) throws InvalidValueException
	{
		Object theValue = null;
		if(componentValue == null)
		{
			throw new InvalidValueException("object null");
		}
		else
		{
			if (theValuesArray_m11 == null){
				initValuesMap();
			}
			if(theValuesArray_m11 == null)
			{
				throw new InvalidValueException("theValuesArray null");
			}
			else
			{
				try
				{
					// Comparing first and last entries tells an ascending list from a descending
					// one; equal ends are treated as descending.
					if (Long.parseLong(theValuesArray_m11[0].toString()) < 
							Long.parseLong(theValuesArray_m11[theValuesArray_m11.length - 1].toString()))
					{
						
					    for(int i = theValuesArray_m11.length - 1; (i >= 0); i--)
						{
					 	 if (Long.parseLong(componentValue.toString()) < 
					 			 			Long.parseLong(theValuesArray_m11[i].toString()))
							{
								
							}
					 	 else
					 	 {
					 		theValue =  theValuesArray_m11[i];
					 		if (M11Debug.Development) M11Debug.log("OK " + theValue);
					 		break;
					 	 }
						}
					 	if (theValue == null)  //value not found
					 	{
					 		theValue =  theValuesArray_m11[0];
					 	}
					}
					else
					{
						
					    for(int i = 0; (i < theValuesArray_m11.length); i++)
						{
					 	 if (Long.parseLong(componentValue.toString()) < 
					 			 			Long.parseLong(theValuesArray_m11[i].toString()))
						 {
								
						 }
					 	 else
						 {
					 		theValue =  theValuesArray_m11[i];
					 		if (M11Debug.Development) M11Debug.log("OK " + theValue);
					 		break;
						 }
					 	}
					 	if (theValue == null)  //value not found
					 	{
					 		theValue =  theValuesArray_m11[theValuesArray_m11.length -1];
					 	}
					}
				}
				catch (Exception e)
				{
					if (M11Debug.Development) M11Debug.log(e);
					
				}
				if (theValue == null)
				{
					throw new InvalidValueException("return Null " + componentValue.toString());
				}
			}
		}
		return theValue;
	}	
	/**
	 * Returns the smallest allowed value not below the reading, or the largest allowed value if
	 * the reading exceeds all of them. For [20, 16, 12, 10] and reading 15, the descending branch
	 * scans from the end, skips 10 and 12, and returns 16. Parse failures end in the same
	 * InvalidValueException as above.
	 */
	protected Object getLargeConvertedValue(IUsageData componentValue) throws InvalidValueException
	{
		Object theValue = null;
		if(componentValue == null)
		{
			throw new InvalidValueException("object null");
		}
		else
		{
			if (theValuesArray_m11 == null){
				initValuesMap();
			}
			if(theValuesArray_m11 == null)
			{
				throw new InvalidValueException("theValuesArray null");
			}
			else
			{
				try
				{
					if (Long.parseLong(theValuesArray_m11[0].toString()) < 
							Long.parseLong(theValuesArray_m11[theValuesArray_m11.length - 1].toString()))
					{
						
					    for(int i = 0; (i < theValuesArray_m11.length); i++)
						{
					 	 if (Long.parseLong(componentValue.toString()) > 
					 			 			Long.parseLong(theValuesArray_m11[i].toString()))
							{
								
							}
					 	 else
					 	 {
					 		theValue =  theValuesArray_m11[i];
					 		if (M11Debug.Development) M11Debug.log("OK " + theValue);
					 		break;
					 	 }
						}
					 	if (theValue == null)  //value not found
					 	{
					 		theValue =  theValuesArray_m11[theValuesArray_m11.length -1];
					 	}
					}
					else
					{
						
					    for(int i = theValuesArray_m11.length - 1 ; (i >= 0); i--)
						{
					 	 if (Long.parseLong(componentValue.toString()) > 
					 			 			Long.parseLong(theValuesArray_m11[i].toString()))
						 {
								
						 }
					 	 else
						 {
					 		theValue =  theValuesArray_m11[i];
					 		if (M11Debug.Development) M11Debug.log("OK " + theValue);
					 		break;
						 }
					 	}
					 	if (theValue == null)  //value not found
					 	{
					 		theValue =  theValuesArray_m11[0];
					 	}
					}
				}
				catch (Exception e)
				{
					if (M11Debug.Development) M11Debug.log(e);
					
				}
				if (theValue == null)
				{
					throw new InvalidValueException("return Null " + componentValue.toString());
				
				}
			}
		}
		return theValue;
	}
}
