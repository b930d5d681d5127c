/*
 * Gives the smart-trim-enabled event its object id: the group id's string form followed by ".4".
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

public class SmartTrimEnabled
{
   private static final String kUniqueOid = "4";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
