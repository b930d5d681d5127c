/*
 * Lists the critical, power, outlet and single-unit flex events, each mapped to an ObjectId under
 * "3.5.1.5.12." and an optional event id. CriticalEvent and CriticalEventResolved are built
 * without an event id, so getEventId returns null for those two only.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum MultipleEvent
{
   MultipleCriticalEvent("1", "232"),
   MultipleCriticalEventResolved("2", "233"),   
   SinglePowerFailed("3", "200"),
   SinglePowerRestored("4", "201"),
   CriticalEvent("5"),
   CriticalEventResolved("6"),
   SingleOutletOff("7", "234"),
   SingleOutletRestored("8", "235"),
   SingleUPSEvent("9", "242");

   private static final String GROUP = "3.5.1.5.12.";
   
   private final ObjectId objectId;
   private String eventId;
   
   private MultipleEvent( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
    
   private MultipleEvent( String objectId, String eventId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
      this.eventId = eventId;
   }
   
   public ObjectId getObjectId()
   {
      return objectId;
   } 
   
   public String getEventId()
   {
      return eventId;
   } 
}
