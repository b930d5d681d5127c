package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;

/**
 Converts device temperatures in Kelvin to component temperatures in Celsius and back.
 */
public class KelvinTempConverter extends FloatConverter {

   public static final float cKelvinOffset = 273.1f;
/**
 + Constructs a new instance
 + @param inExponent
 */
public KelvinTempConverter(Integer inExponent) {
	super(inExponent);
}
/**
 + Convert a value from device format to component format
 + @param inObj the device-format value to convert
 + @return the component format value
 */
public Object convertToComponentFormat(Object inObj) 
	throws InvalidValueException
{
	// Scaling by the exponent happens first, then the offset: 2981 with exponent -1 gives 298.1 K,
	// which is 25.0 C.
	Object returnObj = super.convertToComponentFormat(inObj);
	if (returnObj == null || !(returnObj instanceof Float))
		throw new InvalidValueException();	
		
	float returnFloat = ((Float)returnObj).floatValue();
	
	return new Float(returnFloat - cKelvinOffset);
}
/**
 + Convert from a component format value to a device 
 + format value
 + @param inObj the component format value
 + @return the device format value 
 */
public Object convertToDeviceFormat(Object inObj) 
	throws InvalidValueException
{
	if (inObj == null || !(inObj instanceof Float))
		throw new InvalidValueException();	
		
	float inFloat = ((Float)inObj).floatValue();
	
	// The offset is added before the parent's scaling, reversing the order used on the way in.
	Float inKelvin = new Float(inFloat + cKelvinOffset);
	
	return super.convertToDeviceFormat(inKelvin);
}
}
