/*
 * Holds the ObjectId for ListOfNotificationRecipients: this package's Group id followed by ".1".
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ListOfNotificationRecipients
 *
 */
public class ListOfNotificationRecipients {
  private static final String kUniqueOid = "1";
  public static final ObjectId kOid      = new ObjectId(Group.kOid+"."+kUniqueOid);
}
