/*
 * Gives the administrative shutdown event its object id: the shutdown group id followed by ".1".
 */
package com.meldevo.m11.ds.events.flexEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class AdministrativeShutdown
{
   private static final String kUniqueOid = "1";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
