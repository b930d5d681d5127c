/*
 * Describes the low battery flex event. It ties the object id of Battery.LowBattery to a name
 * formatter, a description formatter, the group "Battery" and an HTML id. The formatters and the
 * HTML id all use the same key text, "LowBattery".
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: LowBatteryDescriptor
* Description: Instance of Flex Event descriptor for Low Battery event
******************************************************************************/
public class LowBatteryDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  Battery.LowBattery.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("LowBattery"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("LowBattery"); }
  public String getGroup() { return "Battery"; }
  public String getHTMLId() { return "LowBattery"; }
  /**
   * Allows every flex action, Shutdown included. The argument is never read, so even a null id
   * returns true.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true; }
}
