/*
 * Exposes one constant ObjectId, kOid, formed by appending ".8" to Group.kOid.
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

public class AddRule
{
   private static final String kUniqueOid = "8";
   public static final ObjectId kOid = new ObjectId (Group.kOid + "." + kUniqueOid);
   
}
