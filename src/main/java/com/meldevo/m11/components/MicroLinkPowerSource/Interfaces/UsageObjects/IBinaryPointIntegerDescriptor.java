/*
 * Usage descriptor for a binary-point integer, exposing signedness, binary point location, units,
 * display decimal point location and a min/max range.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects;

public interface IBinaryPointIntegerDescriptor extends IUsageDescriptor
{
  public boolean getSignedFlag();
  public int getBinPointLocation();
  public String getUnits();
  public int getDisplayDecPointLocation();
  public double getMin();
  public double getMax();
} //end of IBinaryPointIntegerDescriptor
