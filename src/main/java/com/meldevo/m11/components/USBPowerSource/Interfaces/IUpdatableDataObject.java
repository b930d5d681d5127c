package com.meldevo.m11.components.USBPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;

import java.util.Vector;

/**
 * Inferface for an updatebles DataObject
 */
public interface IUpdatableDataObject {
  /**
   * Update the Object's internal values based on updates from the device.
   * reading in transient values from the DS and building the corresponding PS value.
   */
  public Vector updateData() throws InvalidValueException, CommunicationException;

  /**
   * Implement this if the DataObject's value must be requeried from the UPS
   * every time, rather, than relying on the caching available in the DataSource.
   */
  public boolean isDynamic();
}
