/*
 * Defines the SilconOutputStatus identifier, which is the output Group's identifier plus ".13",
 * with eight int codes from 0 (initializing) to 7 (economy). These codes are separate from
 * OutputState's: 4 means bypass in both, but 2 means normal here and on battery there.
 */
package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

public class SilconOutputStatus
{

   public static final int kInitializing    = 0;
   public static final int kStandby         = 1;
   public static final int kNormal          = 2;
   public static final int kBattery         = 3;
   public static final int kBypass          = 4;
   public static final int kChargerOnly     = 5;
   public static final int kHotStandby      = 6;
   public static final int kEconomy         = 7;

   private static final String kUniqueOid = "13";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
   
}
