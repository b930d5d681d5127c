/*
 * Pairs each output item with an ObjectId built from a group prefix plus its number, alongside two
 * sets of int codes, one for output states and one for SILCON states. Ids are built once per
 * constant when the enum is initialised and returned unchanged by getObjectId.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Output
{
   /**
    * The numbers are not contiguous (1, 3, 4, then 10 to 14), so ordinal() does not give a
    * constant's number.
    */
   OutputState("1"), OutputLineVoltage("3"), SinglePowerFailedState("4"), OutputLineLoadPctPhase1("10"), OutputLineLoadPctPhase2(
                                                                                                                                  "11"), OutputLineLoadPctPhase3(
                                                                                                                                                                 "12"), SilconOutputStatus(
                                                                                                                                                                                           "13"), OverloadState(
                                                                                                                                                                                                                "14");

   /**
    * The general output codes run from 0 to 8 with no 7, and the SILCON codes reuse 0 to 4 for
    * different states, so a raw int must be read against the set that its item belongs to.
    */
   public static final int UNKNOWN              = 0;
   public static final int ONLINE               = 1;
   public static final int ON_BATTERY           = 2;
   public static final int SMARTBOOST           = 3;
   public static final int BYPASS               = 4;
   public static final int OFF                  = 5;
   public static final int SMARTTRIM            = 6;
   public static final int SELF_TEST            = 8;

   public static final int SILCON_INITIALIZING  = 0;
   public static final int SILCON_STANDBY       = 1;
   public static final int SILCON_NORMAL        = 2;
   public static final int SILCON_BATTERY       = 3;
   public static final int SILCON_BYPASS        = 4;
   public static final int SILCON_CHARGER_ONLY  = 5;
   public static final int SILCON_HOT_STANDBY   = 6;
   public static final int SILCON_ECONOMY       = 7;

   private static final String GROUP            = "3.1.5.";
   private final ObjectId      objectId;

   Output(String strNumber)
   {
      objectId = new ObjectId(GROUP + strNumber);
   }

   public ObjectId getObjectId()
   {
      return objectId;
   }
}
