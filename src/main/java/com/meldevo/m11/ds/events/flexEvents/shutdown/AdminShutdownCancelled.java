/*
 * Gives the admin-shutdown-cancelled event its object id: the shutdown group id followed by ".5".
 */
package com.meldevo.m11.ds.events.flexEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class AdminShutdownCancelled
{
   private static final String kUniqueOid = "5";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
