/*
 * Maps internal temperature, ambient temperature and humidity flex events to ObjectIds under
 * "3.5.1.5.1.". Only MaxInternalTempExceeded and MaxInternalTempInRange carry an event id. The
 * rest use the one-argument constructor, which leaves getEventId null.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Temperature
{
   MaxInternalTempExceeded("1", "226"),
   MaxInternalTempInRange("2", "227"),
   UpperAmbientTemperatureExceeded("3"),
   LowerAmbientTemperatureExceeded("4"),
   UpperHumidityExceeded("5"),
   LowerHumidityExceeded("6"),
   HumidityNormal("7"),
   TemperatureNormal("8");
   
   private static final String GROUP = "3.5.1.5.1.";
   
   private final ObjectId objectId;
   private String eventId;
   private Temperature( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
    
   private Temperature( String objectId, String eventId )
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
