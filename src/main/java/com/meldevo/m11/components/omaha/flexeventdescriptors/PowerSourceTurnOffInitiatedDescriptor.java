/*
 * Describes the power source turn off initiated flex event. It ties the object id of
 * ShutdownEvents.PowerSourceTurnOffInitiated to formatters and an HTML id keyed
 * "PowerSourceTurnOffInitiated".
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: PowerSourceTurnOffInitiatedDescriptor
* Description: Instance of Flex Event descriptor for Power Source Turn Off Initiated event
******************************************************************************/
public class PowerSourceTurnOffInitiatedDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("PowerSourceTurnOffInitiated"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("PowerSourceTurnOffInitiated"); }
  /**
   * The group is "Shutdown", which RunTimeExceededDescriptor and RunTimeRemainingClearedDescriptor
   * also return, even though their events come from RuntimeVerifierEvents.
   */
  public String getGroup() { return "Shutdown"; }
  public String getHTMLId() { return "PowerSourceTurnOffInitiated"; }
  /**
   * Returns true for any action, Shutdown included. The argument is ignored.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true; }
}
