/*
 * Gives this powerSource event its object id: the group id's string form followed by ".12".
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource;

import com.meldevo.m11.arch.ObjectId;

public class XSleepInitialized
{
   private static final String kUniqueOid = "12";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
