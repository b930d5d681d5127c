/*
 * Gives the new-power-source-data event its object id: the operational group id followed by ".2".
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource.operational;

import com.meldevo.m11.arch.ObjectId;

public class NewPowerSourceData
{
   private static final String kUniqueOid = "2";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
