/*
 * Describes the overload solved flex event in the "UtilityLineStatus" group, with its formatters
 * and HTML id keyed "OverloadSolved". It refuses the Shutdown flex action.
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
* Class Name: OverloadSolvedDescriptor
* Description: Instance of Flex Event descriptor for Overload solved event
******************************************************************************/
public class OverloadSolvedDescriptor implements IFlexEventDescriptor
{
  public ObjectId getObjectId() { return  UtilityLineStatus.OverloadSolved.getObjectId(); }
  public IFormatter getNameFormatter() { return new EventNameFormatter("OverloadSolved"); }
  public IFormatter getDescriptionFormatter() { return new EventDescriptionFormatter("OverloadSolved"); }
  public String getGroup() { return "UtilityLineStatus"; }
  public String getHTMLId() { return "OverloadSolved"; }
  /**
   * Tests the action id against the object id of FlexActions.Shutdown. A match returns false and
   * any other id returns true, so Shutdown is the one action this descriptor reports as not
   * allowed.
   */
  public boolean isFlexEventActionAllowed(ObjectId flexActionOid)
  {
    // A null argument throws NullPointerException here because equals is called on it.
    return ! flexActionOid.equals(FlexActions.Shutdown.getObjectId());
  }
}
