/*
 * Describes the minimum redundancy regained flex event in the "Redundancy" group. Its formatters
 * and HTML id are keyed "MinRedundancyRegained", and it bars the Shutdown flex action alone.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: MinRedundancyRegainedDescriptor
* Description: Instance of Flex Event descriptor for Minumum Redundancy Regained event
******************************************************************************/
public class MinRedundancyRegainedDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  Redundancy.MinRedundancyRegained.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("MinRedundancyRegained"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("MinRedundancyRegained"); }
  public String getGroup() { return "Redundancy"; }
  public String getHTMLId() { return "MinRedundancyRegained"; }
  /**
   * Returns false only for the object id of FlexActions.Shutdown. The lost counterpart accepts
   * Shutdown, so the two descriptors differ in this method as well as in their keys and event ids.
   */
  public boolean isFlexEventActionAllowed(ObjectId  flexActionOid)
  {
    // Equality is tested by calling equals on the argument, so passing null throws
    // NullPointerException instead of returning.
    return ! flexActionOid.equals(FlexActions.Shutdown.getObjectId());
  }
}
