package com.meldevo.m11.components.USBPowerSource.Interfaces;

import com.meldevo.m11.arch.InvalidValueException;

/**
 * Interface for the value formatter for a USB power source object
 */
public interface IConverter {
  /**
   * Converts device format into component format
   */
  public Object convertToComponentFormat(Object deviceValue) throws InvalidValueException;

  /**
   * Converts component format into device format
   */
  public Object convertToDeviceFormat(Object componentValue) throws InvalidValueException;
}
