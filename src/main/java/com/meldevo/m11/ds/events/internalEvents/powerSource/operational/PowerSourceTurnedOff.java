/*
 * Builds the turned-off event id from this package's group id text with ".3" appended.
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource.operational;

import com.meldevo.m11.arch.ObjectId;

public class PowerSourceTurnedOff
{
  private static final String kUniqueOid = "3";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
