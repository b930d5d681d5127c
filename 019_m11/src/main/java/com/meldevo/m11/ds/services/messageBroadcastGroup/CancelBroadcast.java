/*
 * Holds the ObjectId for CancelBroadcast: this package's Group id followed by ".6".
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * CancelBroadcast
 *
 */
public class CancelBroadcast {
  private static final String kUniqueOid = "6";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
