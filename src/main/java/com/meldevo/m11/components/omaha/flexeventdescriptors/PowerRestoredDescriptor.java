/*
 * Describes the PowerRestored flex event in the UtilityLineStatus group, where one key,
 * "PowerRestored", feeds the name formatter, the description formatter and the HTML id, and where
 * any flex action but Shutdown may be attached.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: PowerRestoredDescriptor
* Description: Instance of Flex Event descriptor for Power Restored event
******************************************************************************/
public class PowerRestoredDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  UtilityLineStatus.PowerRestored.getObjectId(); }
  /**
   * Each call builds a new formatter, so renaming the key here alone splits it from the other two
   * uses.
   */
  public IFormatter getNameFormatter() { return new EventNameFormatter("PowerRestored"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("PowerRestored"); }
  public String getGroup() { return "UtilityLineStatus"; }
  public String getHTMLId() { return "PowerRestored"; }
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid)
  {
    // A null argument throws NullPointerException, because equals is called on the argument and
    // not on the Shutdown id.
    return ! flexActionOid.equals(FlexActions.Shutdown.getObjectId());
  }
}
