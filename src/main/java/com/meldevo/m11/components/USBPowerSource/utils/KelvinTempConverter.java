package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;

/**
  * This is a little more than a float converter, it also converts from Kelvin to Celsius
  */

public class KelvinTempConverter
  extends FloatConverter
{
  /**
   * The offset is 273.1, not 273.15, so a device reading of 300 K becomes about 26.9 °C.
   */
  public static final float cKelvinOffset = 273.1f;

  public KelvinTempConverter(final Integer anExponent)
  {
     super(anExponent);
  }
 
  public Object convertToComponentFormat(Object aValue)
    throws InvalidValueException
  {
    //Convert from the numeric to a float.
    Object returnVal = super.convertToComponentFormat(aValue);
    
    //Convert from Kelvin to Celsius.
    if(returnVal == null
    || !(returnVal instanceof Float)
    )
    {
      throw new InvalidValueException();
    }
    // The exponent scaling in FloatConverter is applied first, and the offset is subtracted
    // afterwards.
    float theCelsiusValue = ((Float)returnVal).floatValue() - cKelvinOffset;
    return new Float(theCelsiusValue);
  }
  
  public Object convertToDeviceFormat(Object aValue)
    throws InvalidValueException
  {
    //Convert Celsius to Kelvin.
    if(aValue == null
    || !(aValue instanceof java.lang.Float)
    )
    {
      throw new InvalidValueException();
    }
    
    float theCelValue = ((Float)aValue).floatValue();
    
    // The offset is added before FloatConverter scales the value and truncates its fraction.
    // Example: 26.9 becomes 300.0.
    float theKelValue = theCelValue + cKelvinOffset;
    
    return super.convertToDeviceFormat(new Float(theKelValue));
  }

}
