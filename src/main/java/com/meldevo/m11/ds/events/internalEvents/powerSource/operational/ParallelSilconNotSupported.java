/*
 * Builds the parallel Silcon not supported event id from this package's group id text plus ".7".
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource.operational;

import com.meldevo.m11.arch.ObjectId;

public class ParallelSilconNotSupported
{
  private static final String kUniqueOid = "7";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
