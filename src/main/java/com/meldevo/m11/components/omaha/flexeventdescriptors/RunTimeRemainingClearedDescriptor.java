/*
 * Describes the run time remaining cleared flex event in the "Shutdown" group. Its formatters and
 * HTML id use the key "RunTimeRemainingCleared", and it refuses the Shutdown flex action alone.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: RunTimeRemainingClearedDescriptor
* Description: Instance of Flex Event descriptor for Run Time Remaining Cleared event
******************************************************************************/
public class RunTimeRemainingClearedDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  RuntimeVerifierEvents.RunTimeRemainingCleared.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("RunTimeRemainingCleared"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("RunTimeRemainingCleared"); }
  public String getGroup() { return "Shutdown"; }
  public String getHTMLId() { return "RunTimeRemainingCleared"; }
  /**
   * Compares the id with the object id of FlexActions.Shutdown. Shutdown returns false and any
   * other action returns true, unlike RunTimeExceededDescriptor, which accepts every action.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid)
  {
    // The equals call is made on the argument, so a null flexActionOid throws
    // NullPointerException.
    return ! flexActionOid.equals(FlexActions.Shutdown.getObjectId());
  }
}
