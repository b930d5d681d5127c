/*
 * Gives the output-load-threshold-exceeded event its object id: the group id's string form
 * followed by ".7".
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

public class OutputLoadThresholdExceeded
{
   private static final String kUniqueOid = "7";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
