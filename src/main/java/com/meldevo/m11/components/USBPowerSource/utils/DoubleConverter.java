package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

/**
 * Convert a device integer value to a double based on the exponent specified.
 */
public class DoubleConverter
   extends BaseConverter
   implements IConverter
{
   /**
    * the exponent used by this DoubleConverter
    */
   private Integer theExponent;

  /**
   * Constructs a DoubleConverter object
   */
   public DoubleConverter(final Integer anExponent)
   {
      theExponent = anExponent;
   }
   
  /**
   * Converts the device value used by this software object to the
   * corresponding value used by the component.
   * 
   * @param aValue - object - the device value to convert.
   */
   public Object convertToComponentFormat(final Object aValue)
      throws InvalidValueException
   {
      if(null == aValue || !(aValue instanceof Integer))
      {
         throw new InvalidValueException();
      }

      // Device value times 10 to the exponent. Example: exponent -1 and device value 1234 give
      // 123.4.
      final Double theFactor = new Double(Math.pow(10.0, theExponent.doubleValue()));

      return new Double(((Integer)aValue).doubleValue() * theFactor.doubleValue());
   }

  /**
   * Converts the component value used by this software object to the
   * corresponding value used by the device.
   * 
   * @param aValue - object - the component value to convert.
   */
   public Object convertToDeviceFormat(Object aValue)
      throws InvalidValueException
   {
      if(null == aValue || !(aValue instanceof Double))
      {
         throw new InvalidValueException();
      }

      // The double value is multiplied by 10 to the negated exponent and rounded to an int.
      // Example: exponent 1 and 1234.0 give 123.4, which rounds to 123.
      // Exponent -1 and 123.4 give 123.4 times 10, which is 1234.
      final Double theFactor = new Double(Math.pow(10, theExponent.doubleValue() * -1));

      return new Integer((int)Math.round(((Double)aValue).doubleValue() * theFactor.doubleValue()));
   }
}
