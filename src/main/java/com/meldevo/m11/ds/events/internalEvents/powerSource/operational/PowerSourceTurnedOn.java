/*
 * Builds the turned-on event id from this package's group id text with ".4" appended.
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource.operational;

import com.meldevo.m11.arch.ObjectId;

public class PowerSourceTurnedOn
{
  private static final String kUniqueOid = "4";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
