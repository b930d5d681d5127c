/*
 * Holds the ObjectId for UnRegisterAllRecipientsForNotification: this package's Group id followed
 * by ".10".
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * UnRegisterAllRecipientsForNotification
 *
 */
public class UnRegisterAllRecipientsForNotification {
  private static final String kUniqueOid = "10";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
