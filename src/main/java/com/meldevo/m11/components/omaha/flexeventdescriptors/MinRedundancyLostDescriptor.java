/*
 * Describes the minimum redundancy lost flex event. It links the object id of
 * Redundancy.MinRedundancyLost to formatters and an HTML id keyed "MinRedundancyLost" in the
 * "Redundancy" group.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: MinRedundancyLostDescriptor
* Description: Instance of Flex Event descriptor for Minumum Redundancy Lost event
******************************************************************************/
public class MinRedundancyLostDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  Redundancy.MinRedundancyLost.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("MinRedundancyLost"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("MinRedundancyLost"); }
  /**
   * The min redundancy regained descriptor and both parallel redundancy descriptors return this
   * same group text.
   */
  public String getGroup() { return "Redundancy"; }
  public String getHTMLId() { return "MinRedundancyLost"; }
  /**
   * Allows every action, Shutdown included. It ignores the argument, so null also returns true.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true; }
}
