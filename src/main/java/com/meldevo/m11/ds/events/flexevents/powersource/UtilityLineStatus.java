/*
 * Enumerates utility-line events, each with an ObjectId under GROUP and, for five of the ten
 * constants, an event id string. OIdEventMapping uses several of these ObjectIds as map keys,
 * pairing PowerFailed with PowerRestored and Overload with OverloadSolved.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

/**
 * Object id is GROUP plus suffix, e.g. Overload gives "3.5.1.5.4.5".
 */
public enum UtilityLineStatus
{
   PowerFailed("1", "200"),
   PowerRestored("2", "201"),
   SmartBoostEnabled("3"),
   SmartTrimEnabled("4"),
   Overload("5", "228"), 
   OverloadSolved("6", "229"),
   PowerOff("7", "239"),
   SelfTest("8"),
   OutletOff("9"),
   OutletOn("10");
   
   private static final String GROUP = "3.5.1.5.4.";
   
   private final ObjectId objectId;
   /**
    * Not final because the one-argument constructor never assigns it, so it stays null there.
    */
   private String eventId;
   
   /**
    * Used by the five constants given only a suffix, whose getEventId therefore returns null.
    */
   private UtilityLineStatus( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
    
   private UtilityLineStatus( String objectId, String eventId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
      this.eventId = eventId;
   }
   
   public ObjectId getObjectId()
   {
      return objectId;
   }
   
   /**
    * Null for SelfTest, OutletOff and OutletOn.
    */
   public String getEventId()
   {
      return eventId;
   }
}
