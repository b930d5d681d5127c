package com.meldevo.m11.ds.events.internalEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

/**
 * FinalShutdown object
 *
 */
public class FinalShutdown {
  private static final String kUniqueOid = "2";
  /**
   * With the shutdown Group id this builds "3.5.2.3.2".
   */
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
