/*
 * Maps each battery flex event to an ObjectId, built from a fixed group prefix plus the constant's
 * own suffix. Some constants also get a separate event id string. Callers read both values through
 * the getters, and no method changes either one after construction.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Battery
{
   LowBattery("3", "230"),
   BatteryDischarged("4", "208"),
   BatteryChargeInRange("5", "209"),
   BatteryCommunicationLost("6"),
   BatteryCommunicationEstablished("7"),
   BatteryAdded("1"),
   BatteryDisconnected("2"),
   BatteryNeedsReplacing("15"),
   BatteryReconnected("16"),
   BatteryRemoved("17"),
   BatteryReplaced("18"),
   ReturnFromLowBattery("20", "231");
   
   /**
    * Suffixes are appended directly, so the trailing dot must stay; LowBattery yields
    * "3.5.1.5.3.3".
    */
   private static final String GROUP = "3.5.1.5.3.";
   
   private final ObjectId objectId;
   /**
    * This field is not final because only the two-argument constructor assigns it.
    */
   private String eventId;
   
   private Battery( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
   
   private Battery( String objectId, String eventId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
      this.eventId = eventId;
   }
    
   public ObjectId getObjectId()
   {
      return objectId;
   }
   
   /**
    * Returns null for the constants made with one argument, which set no event id.
    */
   public String getEventId()
   {
      return eventId;
   }
}
