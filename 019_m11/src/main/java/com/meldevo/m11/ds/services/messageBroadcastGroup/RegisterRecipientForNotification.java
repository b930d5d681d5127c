/*
 * Holds the ObjectId for RegisterRecipientForNotification: this package's Group id followed by
 * ".3".
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * RegisterRecipientForNotification
 *
 */
public class RegisterRecipientForNotification {
  private static final String kUniqueOid = "3";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
