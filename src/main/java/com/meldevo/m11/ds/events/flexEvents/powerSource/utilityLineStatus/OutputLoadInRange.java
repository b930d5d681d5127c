/*
 * Gives the output-load-in-range event its object id: the group id's string form followed by ".8".
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

public class OutputLoadInRange
{
   private static final String kUniqueOid = "8";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
