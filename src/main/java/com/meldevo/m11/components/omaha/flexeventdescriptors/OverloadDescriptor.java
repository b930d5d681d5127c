/*
 * Describes the overload flex event. It links the object id of UtilityLineStatus.Overload to
 * formatters and an HTML id keyed "Overload" in the "UtilityLineStatus" group.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: OverloadDescriptor
* Description: Instance of Flex Event descriptor for Overload event
******************************************************************************/
public class OverloadDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  UtilityLineStatus.Overload.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("Overload"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("Overload"); }
  /**
   * The PowerFailed and OverloadSolved descriptors return this same group text.
   */
  public String getGroup() { return "UtilityLineStatus"; }
  public String getHTMLId() { return "Overload"; }
  /**
   * Allows every action, Shutdown included, whereas OverloadSolvedDescriptor refuses Shutdown.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true;  }
}
