/*
 * Usage descriptor for an enumeration, exposing its value list, an index range and a signedness
 * flag.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects;

import java.util.ArrayList;

public interface IEnumerationDescriptor extends IUsageDescriptor
{

  public ArrayList<IValue> getValueList();
  public IEnumRange getEnumRange();
  public boolean getSignedFlag();

} //end of IEnumerationDescriptor
