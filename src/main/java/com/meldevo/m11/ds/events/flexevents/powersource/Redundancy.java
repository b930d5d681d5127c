/*
 * Maps the four redundancy flex events to ObjectIds under "3.5.1.5.8." and to event ids. Only a
 * two-argument constructor exists, so every constant must supply an event id, and getEventId
 * returns the string given at declaration.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Redundancy
{
   MinRedundancyLost("1", "222"),
   MinRedundancyRegained("2", "223"),
   ParallelRedundancyLost("3", "224"),
   ParallelRedundancyRegained("4", "225");
   
   private static final String GROUP = "3.5.1.5.8.";
   
   private final ObjectId objectId;
   private String eventId;
   
   private Redundancy( String objectId, String eventId )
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
