/*
 * Describes the maximum internal temperature exceeded flex event. It pairs the object id of
 * Temperature.MaxInternalTempExceeded with its formatters, its HTML id and the group
 * "Temperature".
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: MaxInternalTempExceededDescriptor
* Description: Instance of Flex Event descriptor for Maximum Internal Temperature Exceeded event
******************************************************************************/
public class MaxInternalTempExceededDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  Temperature.MaxInternalTempExceeded.getObjectId(); }
  /**
   * Each call builds a new formatter instance from a fixed key. That key is the same text that
   * getHTMLId returns below.
   */
  public IFormatter getNameFormatter() { return new EventNameFormatter("MaxInternalTempExceeded"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("MaxInternalTempExceeded"); }
  public String getGroup() { return "Temperature"; }
  public String getHTMLId() { return "MaxInternalTempExceeded"; }
  /**
   * Returns true for any action id, null included, because the argument is never read.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true; }
}
