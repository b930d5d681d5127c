/*
 * Pairs each communication and monitoring flex event with an ObjectId, formed from the
 * "3.5.1.5.6." prefix plus its suffix, and with an event id where one is given.
 * NetCommunicationEstablished, CommunicationNotEstablished, MonitoringStopped and
 * ParallelSilconSupported pass only a suffix, so getEventId returns null for them.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Communication
{
   CommunicationEstablished("1", "219"),
   CommunicationLost("2", "217"),
   CommunicationLostOnBattery("3", "216"),
   NetCommunicationEstablished("4"),
   NetCommunicationLost("5", "218"),
   CommunicationNotEstablished("8"),
   MonitoringStopped("9"),
   MonitoringStarted("10", "101"),
   CannotCommunicate("11", "220"),
   ParallelSilconNotSupported("12", "238"),
   CannotCommunicateResolved("13", "221"),
   ParallelSilconSupported("14");
   

   /**
    * The suffixes skip 6 and 7, so MonitoringStopped maps to "3.5.1.5.6.9".
    */
   private static final String GROUP = "3.5.1.5.6.";
   
   private final ObjectId objectId;
   private String eventId;
   
   private Communication( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
    
   private Communication( String objectId, String eventId )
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
