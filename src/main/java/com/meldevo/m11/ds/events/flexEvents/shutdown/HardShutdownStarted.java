/*
 * Gives the hard-shutdown-started event its object id: the shutdown group id followed by ".6".
 */
package com.meldevo.m11.ds.events.flexEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class HardShutdownStarted
{
   private static final String kUniqueOid = "6";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
