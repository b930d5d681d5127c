/*
 * Usage descriptor for a string value, reporting the text encoding it uses.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects;

public interface IStringDescriptor extends IUsageDescriptor
{
  public String getEncoding();
} //end of IStringDescriptor
