package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

/**
 * Convert a device integer value to a Float based on the exponent specified.
 */
public class FloatConverter extends BaseConverter implements IConverter {
  /**
   * the exponent used by this FloatConverter
   */
  private Integer theExponent;

  /**
   * Constructs a FloatConverter object
   */
  public FloatConverter(final Integer anExponent) {
    theExponent = anExponent;
  }

  /**
   * Converts the device value used by this software object to the corresponding value used by the
   * component.
   * 
   * @param aValue - object - the device value to convert.
   */
  public Object convertToComponentFormat(final Object aValue) throws InvalidValueException {
    if (null == aValue || !(aValue instanceof Integer)) {
      throw new InvalidValueException();
    }

    // Device value times 10 to the exponent, computed as a Float. Example: exponent -2 and device
    // value 2500 give 25.0.
    final Double theFactor = new Double(Math.pow(10.0, theExponent.doubleValue()));

    return new Float(((Integer)aValue).floatValue() * theFactor.floatValue());
  }

  /**
   * Converts the component value used by this software object to the corresponding value used by
   * the device.
   * 
   * @param aValue - object - the component value to convert.
   */
  public Object convertToDeviceFormat(Object aValue) throws InvalidValueException {
    if (null == aValue || !(aValue instanceof Float)) {
      throw new InvalidValueException();
    }

    final Double theFactor = new Double(Math.pow(10, theExponent.doubleValue() * -1));

    // The value is scaled first and then rounded to the nearest int. Example: exponent -1 and
    // 23.7 give 237.
    return new Integer((int)Math.round(((Float)aValue).doubleValue() * theFactor.doubleValue()));
  }
}
