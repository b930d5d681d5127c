/*
 * Builds the turn-off-initiated event id from this package's group id text with ".1" appended.
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource.operational;

import com.meldevo.m11.arch.ObjectId;

public class PowerSourceTurnOffInitiated
{
  private static final String kUniqueOid = "1";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
