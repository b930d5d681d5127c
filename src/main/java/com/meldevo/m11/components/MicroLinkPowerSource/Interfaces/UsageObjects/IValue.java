/*
 * Serializable entry of a value list, carrying an index, a name and a description.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects;

import java.io.Serializable;

public interface IValue extends Serializable
{
  public int getIndex();
  public String getDescription();
  public String getName();
} //end of IValue
