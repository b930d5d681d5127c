/*
 * Holds the ObjectId for AllRecipients: this package's Group id followed by ".2".
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * AllRecipients
 *
 */
public class AllRecipients {
  private static final String kUniqueOid = "2";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
