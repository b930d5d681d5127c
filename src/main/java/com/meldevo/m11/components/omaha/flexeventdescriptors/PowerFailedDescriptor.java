/*
 * Describes the power failed flex event. It links the object id of UtilityLineStatus.PowerFailed
 * to formatters and an HTML id keyed "PowerFailed", in the "UtilityLineStatus" group.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: PowerFailedDescriptor
* Description: Instance of Flex Event descriptor for Power Failed event
******************************************************************************/
public class PowerFailedDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  UtilityLineStatus.PowerFailed.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("PowerFailed"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("PowerFailed"); }
  /**
   * Same group text as the Overload and OverloadSolved descriptors.
   */
  public String getGroup() { return "UtilityLineStatus"; }
  public String getHTMLId() { return "PowerFailed"; }
  /**
   * Allows every flex action, Shutdown included, without reading the argument. A null id therefore
   * also returns true.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true; }
}
