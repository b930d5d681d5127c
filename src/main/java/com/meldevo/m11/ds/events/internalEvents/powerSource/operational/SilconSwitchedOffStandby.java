/*
 * Builds the switched-off-standby event id from the group id text with ".6" appended.
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource.operational;

import com.meldevo.m11.arch.ObjectId;

public class SilconSwitchedOffStandby
{
  private static final String kUniqueOid = "6";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
