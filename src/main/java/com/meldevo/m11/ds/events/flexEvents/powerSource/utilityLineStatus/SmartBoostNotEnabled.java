/*
 * Gives the smart-boost-not-enabled event its object id: the group id's string form followed by
 * ".9".
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

public class SmartBoostNotEnabled
{
   private static final String kUniqueOid = "9";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
