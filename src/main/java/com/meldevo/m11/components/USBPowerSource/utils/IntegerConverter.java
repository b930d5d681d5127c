package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

/** Convert an Integer to an Integer value based on the exponent specified.
 */
public class IntegerConverter
  extends BaseConverter
  implements IConverter
{
  /**
   * the exponent used by this IntegerConverter
   */
  private Integer theExponent;

  /**
   * Constructs an IntegerConverter object
   */
  public IntegerConverter(final Integer anExponent)
  {
    theExponent = anExponent;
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
    if(null == aValue
    || !(aValue instanceof Integer)
    )
    {
      throw new InvalidValueException();
    }

    // A negative exponent divides by the matching power of ten, truncating the result. Example:
    // exponent 2 and value 5 give 500, while exponent -1 and value 55 give 5.
    final Double theFactor =
      new Double(Math.pow(10,theExponent.doubleValue()));

    // An int product can overflow silently for large values or exponents.
    return new Integer( theExponent.intValue() < 0
      ? (int)( ( (Integer)aValue).intValue() / Math.pow(10,-theExponent.doubleValue()) )
      : ( (Integer)aValue).intValue() * theFactor.intValue()
    );
  }

  /**
   * Converts the component value used by this software object to the
   * corresponding value used by the device.
   * 
   * @param aValue - object - the Integer value to convert.
   */
  public Object convertToDeviceFormat(final Object aValue)
    throws InvalidValueException
  {
    if(null == aValue
    || !(aValue instanceof Integer)
    )
    {
      throw new InvalidValueException();
    }

    // The exponent is negated, so a positive exponent divides by the matching power of ten,
    // truncating the result. Example: exponent -2 and value 5 give 500.
    final Double theFactor =
      new Double(Math.pow(10,theExponent.doubleValue() * -1));

    return new Integer( theExponent.intValue() > 0
      ? (int)( ( (Integer)aValue).intValue() / Math.pow(10,theExponent.doubleValue()) )
      : ( (Integer)aValue).intValue() * theFactor.intValue()
    );
  }
}
