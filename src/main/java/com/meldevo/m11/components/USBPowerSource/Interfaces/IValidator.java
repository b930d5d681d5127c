package com.meldevo.m11.components.USBPowerSource.Interfaces;

/**
 * Interface for the value validator for a USB power source object
 */
public interface IValidator {
  /**
   * Returns Validation status<p>
   * 
   * @return <b>true</b> if the value is legal<br><b>false</b> if it is not legal
   */
  public boolean validateValue(Object value);
}
