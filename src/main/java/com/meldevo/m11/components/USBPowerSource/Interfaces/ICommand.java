package com.meldevo.m11.components.USBPowerSource.Interfaces;

/**
 * Interface for the commands of the USB power source component.
 */
public interface ICommand {
  /**
   * Explicitly set result as an error.
   */
  public void setErrorResult();
}
