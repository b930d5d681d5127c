package com.meldevo.m11.components.USBPowerSource.Interfaces;

/**
 * Interface for the detection of device presence
 */
public interface IDeviceDetector {
  /**
   * Start device detection
   */
  public void start(IIndependentPowerSource theIDPS, IPowerSourceDataSource theDataSource);

  /**
   * Stop device detection
   */
  public void stop();
}
