package com.meldevo.m11.components.USBPowerSource.Interfaces;

/**
 * Interface for the value validator for a USB power source object
 */
public interface IValueValidator extends IValidator {
  /**
   * Returns a list of the mappable states.
   * 
   * @return <b>Object[]</b> The list of mappable states
   */
  public Object[] getAllowedValues();
}
