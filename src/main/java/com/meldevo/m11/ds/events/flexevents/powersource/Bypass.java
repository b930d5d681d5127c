/*
 * Gives each bypass flex event an ObjectId under "3.5.1.5.5." and an event id string. Every listed
 * constant uses the two-argument constructor, so getEventId returns a non-null id for each of
 * them.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Bypass
{
   BypassEnabled("1", "212"),
   BypassDisabled("2", "211"),
   BypassContactorFailed("3", "214"),
   BypassContactorOk("4", "215"),
   BypassManualEnabled("5", "213"),
   FaultBypassEnabled("6", "210");    
      
   /**
    * The suffix is appended as is, so BypassEnabled becomes "3.5.1.5.5.1".
    */
   private static final String GROUP = "3.5.1.5.5.";
   
   private final ObjectId objectId;
   private String eventId;
   
   private Bypass( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
   
   private Bypass( String objectId, String eventId )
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
