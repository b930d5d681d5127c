/*
 * Gives the shutdown-starting event its object id: the shutdown group id followed by ".3".
 */
package com.meldevo.m11.ds.events.flexEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class ShutdownStarting
{
   private static final String kUniqueOid = "3";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
