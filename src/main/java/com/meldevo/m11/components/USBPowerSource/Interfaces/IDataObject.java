package com.meldevo.m11.components.USBPowerSource.Interfaces;

import java.util.Enumeration;

/**
 * Interface for a USB Power Source DataObject
 */
public interface IDataObject {
  /**
   * Get the Devices supported by the dataObject
   */
  public Enumeration getSupportedOids();

  /**
   * Get the name of the IDataObject.
   * 
   * @return the name.
   */
  public String getDataObjectName();

  /**
   * Get the profile name for a particular value.
   * 
   * @param the value
   * @return the profile's name.
   */
  public String getTemplateNameForValue(Object value);
}
