/*
 * Maps each operating-status item to an ObjectId made by appending the constant's number to a
 * fixed group prefix, and holds int codes for fan, temperature, outlet and shutdown values. Each
 * constant builds its id once in the constructor when the enum is initialised, and getObjectId
 * returns that stored instance.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum OperatingStatus
{
   /**
    * The numbers jump from 7 to 11, so a constant's ordinal() is not its number; get ids through
    * getObjectId rather than working them out from position.
    */
   InternalTemperature("1"), InternalTemperatureWarningIndicator("2"), FanStatus("3"), PowerSourceTurnOffPending(
                                                                                                                "4"), PowerSourceTurnOffTime(
                                                                                                                                             "5"), PowerSourceShutdownDelay(
                                                                                                                                                                            "6"), PowerSourceTurnOffOnBattery(
                                                                                                                                                                                                              "7"), OutletName(
                                                                                                                                                                                                                               "11"), OutletState(
                                                                                                                                                                                                                                                  "12"), ParallelUnitsCount(
                                                                                                                                                                                                                                                                            "13"), OutletTurnOffPendingForMultipleOutlets(
                                                                                                                                                                                                                                                                                                          "14"), OutletStateForMultipleOutlets(
                                                                                                                                                                                                                                                                                                                                               "15"), OutletNameForMultipleOutlets(
                                                                                                                                                                                                                                                                                                                                                                                   "16"), IsUPSOutletAware(
                                                                                                                                                                                                                                                                                                                                                                                                           "17");

   /**
    * These are plain int codes declared beside the constants; nothing in this enum links a code
    * set to a particular constant, so related codes are grouped only by their name prefix.
    */
   public static final int FAN_STATUS_NORMAL         = 1;
   public static final int FAN_STATUS_FAILURE        = 2;

   public static final int INTERNAL_TEMP_IN_RANGE    = 1;
   public static final int INTERNAL_TEMP_EXCEEDED    = 2;

   /**
    * Outlet codes start at 0 while the fan and temperature codes start at 1, so zero is a valid
    * outlet state but matches no fan or temperature code.
    */
   public static final int OUTLET_STATE_OFF          = 0;
   public static final int OUTLET_STATE_ON           = 1;
   public static final int OUTLET_STATE_FIXED        = 2;
   public static final int OUTLET_STATE_PENDING_OFF  = 3;
   public static final int OUTLET_STATE_UNKNOWN      = 4;

   public static final int SHUTDOWN_NOT_IN_PROGRESS  = 0;
   public static final int SHUTDOWN_IN_PROGRESS      = 1;

   private static final String GROUP                 = "3.1.3.";
   /**
    * The field is final and set once per constant, so every call for one constant returns the same
    * ObjectId.
    */
   private final ObjectId              objectId;

   OperatingStatus(String strNumber)
   {
      // The constructor takes the string given in the constant list without checking it, so a
      // duplicated number would give two constants with the same id text.
      objectId = new ObjectId(GROUP + strNumber);
   }

   public ObjectId getObjectId()
   {
      return objectId;
   }
}
