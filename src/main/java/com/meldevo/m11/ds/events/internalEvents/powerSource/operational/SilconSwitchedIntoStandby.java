/*
 * Builds the switched-into-standby event id from the group id text with ".5" appended.
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource.operational;

import com.meldevo.m11.arch.ObjectId;

public class SilconSwitchedIntoStandby
{
  private static final String kUniqueOid = "5";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
