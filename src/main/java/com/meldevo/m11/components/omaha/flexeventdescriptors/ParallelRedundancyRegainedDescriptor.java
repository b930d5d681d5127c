/*
 * Describes the parallel redundancy regained flex event in the "Redundancy" group. Its formatters
 * and HTML id use the key "ParallelRedundancyRegained", and it refuses the Shutdown flex action.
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
* Class Name: ParallelRedundancyRegainedDescriptor
* Description: Instance of Flex Event descriptor for Parallel Redundancy Regained event
******************************************************************************/
public class ParallelRedundancyRegainedDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  Redundancy.ParallelRedundancyRegained.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("ParallelRedundancyRegained"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("ParallelRedundancyRegained"); }
  public String getGroup() { return "Redundancy"; }
  public String getHTMLId() { return "ParallelRedundancyRegained"; }
  /**
   * Only the object id of FlexActions.Shutdown gives false, and every other action id gives true.
   * ParallelRedundancyLostDescriptor accepts Shutdown as well.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid)
  {
    // equals is invoked on the argument, so a null id throws NullPointerException. Callers must
    // supply a non-null action id.
    return ! flexActionOid.equals(FlexActions.Shutdown.getObjectId());
  }
}
