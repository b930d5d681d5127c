package com.meldevo.m11.ds.events.internalEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

/**
 * ShutdownInProgress object
 *
 */
public class ShutdownInProgress {
  private static final String kUniqueOid = "1";
  /**
   * With the shutdown Group id this builds "3.5.2.3.1".
   */
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
