/*
 * Converts a device Integer into a java.util.Date and back, handing the actual encoding in both
 * directions to DataObjectUtils; any input of the wrong type is rejected with
 * InvalidValueException.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;

import java.util.Date;

public class DateConverter
  extends BaseConverter
  implements IConverter
{
  public DateConverter()
  {
  }

  public Object convertToComponentFormat(Object deviceValue)
    throws InvalidValueException
  {
    // instanceof is false for null, so a null device value also throws instead of reaching the
    // cast.
    if(!(deviceValue instanceof Integer))
    {
      throw new InvalidValueException();
    }
    else
    {
      return DataObjectUtils.
        makeDateFromUSB(((Integer)deviceValue).intValue());
    }
  }

  public Object convertToDeviceFormat(Object componentValue)
    throws InvalidValueException
  {
    if(!(componentValue instanceof Date))
    {
      throw new InvalidValueException();
    }
    else
    {
      // The result is boxed as an Integer, the same type convertToComponentFormat accepts.
      return
        new Integer(DataObjectUtils.makeDateIntoUSB((Date)componentValue));
    }
  }
}
