package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;

/**
 The string variant of the ValueValidatorConverter, which converts
 values during a set operation to a string format.
 */
public class StringValidatorConverter
	extends ValueValidatorConverter
{
/**
	 Main constructor
	 */
	public StringValidatorConverter(IDeviceTranslator inDT, ObjectId inObjId)
	{
		super(inDT, inObjId);
	}
/**
	 Constructor that takes a more precise step value for subclasses
	 */
	public StringValidatorConverter(IDeviceTranslator inDT, ObjectId inObjId, int inStepValue)
	{
		super(inDT, inObjId);
		// A step given here is set after the base constructor runs.
		setStepValue(inStepValue);
	}
/**
 * Each device value is turned into its toString form; a null element throws NullPointerException.
 */
protected Object[] convertAllowedFormat(Object[] inObjs) {

		// convert each allowed value to its string form
		String allowedValues[] = null;
		if (inObjs != null) {
			allowedValues = new String[inObjs.length];
			
			for (int i = 0;i < allowedValues.length;i++)
				allowedValues[i] = inObjs[i].toString();
		}
		return allowedValues;	
}
}
