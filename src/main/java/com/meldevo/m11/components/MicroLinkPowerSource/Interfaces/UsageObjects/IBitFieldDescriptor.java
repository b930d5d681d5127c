package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects;

import java.util.ArrayList;

/**
 * Describes a usage whose value is read through a bit mask, with named values for the individual
 * bits or bit patterns.
 */
public interface IBitFieldDescriptor extends IUsageDescriptor
{
  /** is set if variable is signed, else it is unsigned **/
  public boolean getSignedFlag();
  /** is set if variable is exclusive, else it is inclusive **/
  public boolean getExclusiveFlag();
  /** return ArrayList of Values **/
  public ArrayList<IValue> getValueList();
  /** return mask of the set bits **/
  public long getMask();

} //end of IBitFieldDescriptor
