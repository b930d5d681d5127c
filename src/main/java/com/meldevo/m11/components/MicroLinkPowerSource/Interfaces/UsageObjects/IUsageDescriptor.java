/*
 * Serializable base descriptor for a usage: its size, access, name and default value, plus
 * creation of usage data.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects;

import java.io.Serializable;

public interface IUsageDescriptor extends Serializable
{

  public int getSize();

  public String getAccess();
  public void setAccess(String theAccess);

  public String getName();
  public void setName(String theName);

  public Object getDefaultValue();
  public void setDefaultValue(Object theDefaultValue);

  /**
   * Builds the IUsageData for a raw char array value, as described by this descriptor.
   */
  public IUsageData createUsageData(char[] theValue);

} //end of IUsageDescriptor
