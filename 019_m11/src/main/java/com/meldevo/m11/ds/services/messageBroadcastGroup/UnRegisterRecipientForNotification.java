/*
 * Holds the ObjectId for UnRegisterRecipientForNotification: this package's Group id followed by
 * ".5".
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * UnRegisterRecipientForNotification
 *
 */
public class UnRegisterRecipientForNotification {
  private static final String kUniqueOid = "5";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
