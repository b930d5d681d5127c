/*
 * Describes the run time exceeded flex event. It ties the object id of
 * RuntimeVerifierEvents.RunTimeExceeded to formatters and an HTML id keyed "RunTimeExceeded".
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: RunTimeExceededDescriptor
* Description: Instance of Flex Event descriptor for Run Time Exceeded event
******************************************************************************/
public class RunTimeExceededDescriptor implements IFlexEventDescriptor
{
  /**
   * The event class is spelled "Runtime", while the key text is spelled "RunTime". The key strings
   * below must keep this exact spelling.
   */
  public ObjectId getObjectId() { return  RuntimeVerifierEvents.RunTimeExceeded.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("RunTimeExceeded"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("RunTimeExceeded"); }
  /**
   * Filed under "Shutdown", the same group returned by PowerSourceTurnOffInitiatedDescriptor.
   */
  public String getGroup() { return "Shutdown"; }
  public String getHTMLId() { return "RunTimeExceeded"; }
  /**
   * Allows every flex action, Shutdown included, without reading the argument.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true; }
}
