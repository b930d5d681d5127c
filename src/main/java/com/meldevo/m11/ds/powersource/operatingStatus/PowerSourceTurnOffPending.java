/*
 * Publishes the power source turn-off-pending identifier, which is the operating status Group's
 * identifier followed by ".4".
 */
package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

public class PowerSourceTurnOffPending
{
   private static final String kUniqueOid = "4";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
   
}
