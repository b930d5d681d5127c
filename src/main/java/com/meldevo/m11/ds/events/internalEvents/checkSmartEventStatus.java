/*
 * Gives this internal event its object id: the internalEvents group id followed by ".1".
 */
package com.meldevo.m11.ds.events.internalEvents;

import com.meldevo.m11.arch.ObjectId;

public class checkSmartEventStatus
{
   private static final String kUniqueOid = "1";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
