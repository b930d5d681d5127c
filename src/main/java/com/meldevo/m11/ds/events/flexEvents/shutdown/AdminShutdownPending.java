/*
 * Gives the admin-shutdown-pending event its object id: the shutdown group id followed by ".4".
 */
package com.meldevo.m11.ds.events.flexEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class AdminShutdownPending
{
   private static final String kUniqueOid = "4";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
