/*
 * Pairs the two load capability flex events with ObjectIds under "3.5.1.5.9.".
 * MinLoadCapabilityLost also carries event id "240". MinLoadCapabilityRegained uses the
 * one-argument constructor, so its event id is null.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum LoadCapability
{
   MinLoadCapabilityLost("1", "240"),
   MinLoadCapabilityRegained("2");
   
   private static final String GROUP = "3.5.1.5.9.";
   
   private final ObjectId objectId;
   private String eventId;
   
   private LoadCapability( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
   
   private LoadCapability( String objectId, String eventId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
      this.eventId = eventId;
   }
   
   public String getEventId()
   {
      return eventId;
   }
    
   public ObjectId getObjectId()
   {
      return objectId;
   } 
}
