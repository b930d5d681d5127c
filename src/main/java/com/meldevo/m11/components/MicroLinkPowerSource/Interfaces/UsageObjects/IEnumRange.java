/*
 * Serializable index range, given by a start index, an end index and a text description.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects;

import java.io.Serializable;

public interface IEnumRange extends Serializable
{

  public int getStartIndex();
  public int getEndIndex();
  public String getDescription();

} //end of interface IEnumRange
