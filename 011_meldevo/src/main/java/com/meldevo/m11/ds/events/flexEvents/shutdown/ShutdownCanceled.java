/*
 * Gives the shutdown-canceled event its object id: the shutdown group id followed by ".2".
 */
package com.meldevo.m11.ds.events.flexEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class ShutdownCanceled
{
   private static final String kUniqueOid = "2";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
