package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

/**
 * Convert an Integer to a String and vis versa.
 */
public class IntStringConverter
  extends BaseConverter
  implements IConverter
{

  public IntStringConverter()
  {
  }

  /**
   * Converts the device value used by this software object to the
   * corresponding value used by the component.
   * 
   * @param aValue - object - the Integer value to convert.
   */
  public Object convertToComponentFormat(final Object aValue)
    throws InvalidValueException
  {
    if(aValue == null
    || !(aValue instanceof Integer)
    )
    {
      throw new InvalidValueException();
    }
    
    // Gives the decimal text, for example 42 becomes "42".
    return ((Integer)aValue).toString();
  }

  /**
   * Converts the component value used by this software object to the
   * corresponding value used by the device.
   * 
   * @param aValue - object - the String value to convert.
   */
  public Object convertToDeviceFormat(Object aValue) throws InvalidValueException
  {
    if(aValue == null
    || !(aValue instanceof String)
    )
    {
      throw new InvalidValueException();
    }
    
    Integer theIntegerValue = null;
    
    try
    {
      // Parses signed decimal only. Whitespace, an empty string, or a value beyond the int range
      // fails here.
      theIntegerValue = new Integer( (String)aValue );
    }
    catch (NumberFormatException e)
    {
        // The parse failure is rethrown as InvalidValueException, so callers see one exception
        // type.
        throw new InvalidValueException(e.getMessage(), e);
    }

    return theIntegerValue;
  }
}
