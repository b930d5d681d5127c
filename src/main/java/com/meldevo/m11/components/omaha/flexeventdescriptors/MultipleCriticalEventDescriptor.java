/*
 * Describes the multiple critical event flex event. It links the object id of
 * MultipleEvent.MultipleCriticalEvent to formatters and an HTML id keyed "MultipleCriticalEvent",
 * under the group "MultipleEvent".
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: MultipleCriticalEventDescriptor
* Description: Instance of Flex Event descriptor for Multiple Critical Event event
******************************************************************************/
public class MultipleCriticalEventDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  MultipleEvent.MultipleCriticalEvent.getObjectId(); }
  /**
   * Each call builds a new formatter from the fixed key, and getHTMLId below returns the same
   * text.
   */
  public IFormatter getNameFormatter() { return new EventNameFormatter("MultipleCriticalEvent"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("MultipleCriticalEvent"); }
  public String getGroup() { return "MultipleEvent"; }
  public String getHTMLId() { return "MultipleCriticalEvent"; }
  /**
   * Allows every flex action, Shutdown included, without reading the argument.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true; }
}
