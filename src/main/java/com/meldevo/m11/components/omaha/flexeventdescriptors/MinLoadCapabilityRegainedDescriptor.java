/*
 * Describes the minimum load capability regained flex event. Its fields match those of the lost
 * descriptor, but it refuses the Shutdown flex action while allowing all others.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: MinLoadCapabilityRegainedDescriptor
* Description: Instance of Flex Event descriptor for Minimum Load Capability Regained event
******************************************************************************/
public class MinLoadCapabilityRegainedDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  LoadCapability.MinLoadCapabilityRegained.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("MinLoadCapabilityRegained"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("MinLoadCapabilityRegained"); }
  public String getGroup() { return "LoadCapability"; }
  public String getHTMLId() { return "MinLoadCapabilityRegained"; }
  /**
   * Compares the given action id with the object id of FlexActions.Shutdown. The Shutdown id
   * yields false and any other id yields true.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid)
  {
    // Calls equals on the argument, so a null flexActionOid throws NullPointerException rather
    // than returning an answer. Callers must pass a non-null id.
    return ! flexActionOid.equals(FlexActions.Shutdown.getObjectId());
  }
}
