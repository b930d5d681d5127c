/*
 * Gives the smart-boost-enabled event its object id: the group id's string form followed by ".3".
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

public class SmartBoostEnabled
{
   private static final String kUniqueOid = "3";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
