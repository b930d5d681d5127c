/*
 * Exposes a single constant ObjectId, kOid, formed by appending ".1" to Group.kOid.
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

public class ListOfNotificationRecipients
{
   private static final String kUniqueOid = "1";
   public static final ObjectId kOid = new ObjectId (Group.kOid + "." + kUniqueOid);
   
}
