/*
 * Defines the fan status identifier, which is the operating status Group's identifier plus ".3",
 * and its two int codes: 1 means normal and 2 means fan failure.
 */
package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

public class FanStatus
{

   public static final int kNormal     = 1;
   public static final int kFanFailure = 2;

   private static final String kUniqueOid = "3";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
   
   
}
