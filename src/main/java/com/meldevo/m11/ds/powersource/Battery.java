/*
 * Defines ObjectIds for battery data points under "3.1.8.", plus integer status codes for their
 * readings. The trailing comment on each constant gives the full id that GROUP plus the suffix
 * must reproduce.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Battery
{
   BatteryChargeStatus("1"),                 /* 3.1.8.1 */
   TimeOnBattery("2"),                       /* 3.1.8.2 */
   LastBatteryReplacementDate("3"),          /* 3.1.8.3 */
   BatteryCapacity("4"),                     /* 3.1.8.4 */
   RuntimeRemaining("5"),                    /* 3.1.8.5 */
   BatteryReplacementIndicator("6"),         /* 3.1.8.6 */
   NumberOfBatteries("7"),                   /* 3.1.8.7 */
   NumberOfBadBatteries("8"),                /* 3.1.8.8 */
   BatteryDisconnected("11"),                /* 3.1.8.11 */
   RuntimeRemainingforThreshold("16"),       /* 3.1.8.16 */
   RuntimeRemainingList("17");               /* 3.1.8.17 */
	
   public static final int BATTERY_NORMAL = 1;
   public static final int BATTERY_DISCHARGED = 2;
   public static final int BATTERY_DISCONNECTED = 2;
   /**
    * Replacement codes follow the same 1 and 2 numbering as the charge codes above, so a value of
    * 2 is read against the reading it came from.
    */
   public static final int BATTERY_DOES_NOT_NEED_REPLACEMENT = 1;
   public static final int BATTERY_NEEDS_REPLACEMENT = 2;
   
   private static final String GROUP = "3.1.8.";
   
   private final ObjectId objectId;
   
   private Battery( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
    
   public ObjectId getObjectId()
   {
      return objectId;
   }
}
