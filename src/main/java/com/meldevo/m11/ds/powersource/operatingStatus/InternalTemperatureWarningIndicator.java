/*
 * Defines the internal temperature warning identifier, which is the operating status Group's
 * identifier plus ".2". Its int codes are 1 for in range and 2 for exceeded.
 */
package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

public class InternalTemperatureWarningIndicator
{
   public static final int kInternalTempInRange = 1;
   public static final int kInternalTempExceeded = 2;
   
   private static final String kUniqueOid = "2";
   public static final ObjectId kOid= 
      new ObjectId( Group.kOid + "." + kUniqueOid );
   
}
