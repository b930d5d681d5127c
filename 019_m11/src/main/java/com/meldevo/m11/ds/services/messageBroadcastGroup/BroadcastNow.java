/*
 * Holds the ObjectId for BroadcastNow: this package's Group id followed by ".7".
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * BroadcastNow
 *
 */
public class BroadcastNow {
  private static final String kUniqueOid = "7";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
