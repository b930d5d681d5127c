/*
 * Describes the NetCommunicationLost flex event. It ties the object id of
 * Communication.NetCommunicationLost to formatters and an HTML id keyed "NetCommunicationLost",
 * filed under the group "Communications".
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/******************************************************************************
* Class Name: NetCommunicationLostDescriptor
* Description: Instance of Flex Event descriptor for Communicator Related Lost event
******************************************************************************/
public class NetCommunicationLostDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  Communication.NetCommunicationLost.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("NetCommunicationLost"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("NetCommunicationLost"); }
  /**
   * The group text is "Communications", plural, while the event class is Communication. Code that
   * matches on the group must use this exact string.
   */
  public String getGroup() { return "Communications"; }
  public String getHTMLId() { return "NetCommunicationLost"; }
  /**
   * Allows every action, Shutdown included. The argument is never read.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid) { return true; }
}
