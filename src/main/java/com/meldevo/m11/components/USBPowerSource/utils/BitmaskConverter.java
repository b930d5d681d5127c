package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

/**
 * Converter for values held in a bitmask, optionally mapped through a ValueConverter.
 */
public class BitmaskConverter
  extends BaseConverter
  implements IConverter
{
  /**
   * the member value for BitmaskConverter
   */
  private int theBitmask = 0;
  
  /**
   * the member value for BitmaskConverter's ValueConverter
   */
  private IConverter theCompVC = null;
  
  /**
   * Constructs a BitmaskConverter
   */
  public BitmaskConverter(int aBitmask)
  {
    theBitmask = aBitmask;
  }
  
  /**
   * Constructs a BitmaskConverter object with a ValueConverter
   */
  public BitmaskConverter(int aBitmask, Object[] aCompValues, Object[] aDevValues)
  {
    this(aBitmask);
    
    theCompVC = new ValueConverter(aCompValues,aDevValues);
  }
  
  /**
   * Converts the device value into a component value legal value.
   * If no additional ValueConverter has been defined, the result will be either true or false.
   * 
   * @param aValue - object - the device value.
   */
  public Object convertToComponentFormat(Object aValue)
    throws InvalidValueException
  {
    if(aValue == null
    || !(aValue instanceof Integer)
    )
    {
      throw new InvalidValueException();
    }
    
    Object ret = Boolean.FALSE;
    // Every bit of the mask must be set for true; a partial match gives false. Example: mask 6,
    // value 4 gives false, value 7 gives true.
    if( (((Integer)aValue).intValue() & theBitmask) == theBitmask)
    {
      ret = Boolean.TRUE;
    }
    
    // With a ValueConverter the Boolean is mapped onward, so callers get a component value rather
    // than true or false.
    if(null != theCompVC)
    {
      ret = theCompVC.convertToComponentFormat(ret);
    }
    
    return ret;
    
  }

  /**
   * Converts the component value into a device legal value.
   * 
   * @param aValue - object - the component value.
   */
  public Object convertToDeviceFormat(Object aValue)
    throws InvalidValueException
  {
    Object ret = null;
    
    // The component value is first mapped back to a Boolean, so the check below applies to the
    // mapped result.
    if(null != theCompVC)
    {
      aValue = theCompVC.convertToDeviceFormat(aValue);
    }
    
    if(aValue == null
    || !(aValue instanceof Boolean) 
    )
    {
      throw new InvalidValueException();
    }
    
    if( ((Boolean)aValue).booleanValue())
    {
      // True sets every masked bit and false yields 0, so bits outside the mask are never carried
      // back to the device.
      ret = new Integer(theBitmask);
    }
    else
    {
      ret = new Integer(0);
    }
    
    return ret;
  }


}
