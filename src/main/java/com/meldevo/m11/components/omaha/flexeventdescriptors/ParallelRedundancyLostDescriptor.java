/*
 * Describes the parallel redundancy lost flex event. It ties the object id of
 * Redundancy.ParallelRedundancyLost to formatters and an HTML id keyed "ParallelRedundancyLost" in
 * the "Redundancy" group.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: ParallelRedundancyLostDescriptor
* Description: Instance of Flex Event descriptor for Parallel Redundancy Lost event
******************************************************************************/
public class ParallelRedundancyLostDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  Redundancy.ParallelRedundancyLost.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("ParallelRedundancyLost"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("ParallelRedundancyLost"); }
  /**
   * This group is shared with the minimum redundancy descriptors and the parallel redundancy
   * regained descriptor.
   */
  public String getGroup() { return "Redundancy"; }
  public String getHTMLId() { return "ParallelRedundancyLost"; }
  /**
   * Allows every flex action, Shutdown included. Because the argument is not read, null also
   * yields true.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true; }
}
