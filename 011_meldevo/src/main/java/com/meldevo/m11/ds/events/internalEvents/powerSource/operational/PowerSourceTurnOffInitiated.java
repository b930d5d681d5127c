/*
 * Gives the power-source turn-off event its object id: the operational group id followed by ".1".
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource.operational;

import com.meldevo.m11.arch.ObjectId;

public class PowerSourceTurnOffInitiated
{
   private static final String kUniqueOid = "1";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
