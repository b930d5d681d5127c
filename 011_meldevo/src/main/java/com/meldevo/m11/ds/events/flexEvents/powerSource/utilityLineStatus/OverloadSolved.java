/*
 * Gives the overload-solved event its object id: the group id's string form followed by ".6".
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

public class OverloadSolved
{
   private static final String kUniqueOid = "6";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
