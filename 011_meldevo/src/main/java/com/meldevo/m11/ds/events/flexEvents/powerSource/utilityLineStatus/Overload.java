/*
 * Gives the utility-line overload event its object id: the group id's string form followed by
 * ".5".
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

public class Overload
{
   private static final String kUniqueOid = "5";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
