/*
 * Describes the minimum load capability lost flex event. The object id comes from
 * LoadCapability.MinLoadCapabilityLost, and the formatters and HTML id all use the key
 * "MinLoadCapabilityLost" under the group "LoadCapability".
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: MinLoadCapabilityLostDescriptor
* Description: Instance of Flex Event descriptor for Minimum Load Capability Lost event
******************************************************************************/
public class MinLoadCapabilityLostDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  LoadCapability.MinLoadCapabilityLost.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("MinLoadCapabilityLost"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("MinLoadCapabilityLost"); }
  /**
   * MinLoadCapabilityRegainedDescriptor returns the same group text, so both events carry the
   * label "LoadCapability".
   */
  public String getGroup() { return "LoadCapability"; }
  public String getHTMLId() { return "MinLoadCapabilityLost"; }
  /**
   * Unlike the regained counterpart, this allows every action, Shutdown included, without reading
   * the argument.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true; }
}
