package com.meldevo.m11.ds.events.internalevents.powersource;

import com.meldevo.m11.arch.ObjectId;

/**
 * Internal events sit under "3.5.2.1.1.", apart from the flex event tree, e.g.
 * FlexRulesCompleteOnPacket gives "3.5.2.1.1.9".
 */
public enum OperationalEvents
{
   PowerSourceTurnOffInitiated("1"),
   NewPowerSourceData("2"),
   PowerSourceTurnedOff("3"),
   PowerSourceTurnedOn("4"),
   SilconSwitchedIntoStandby("5"),
   SilconSwitchedOffStandby("6"),
   ParallelSilconNotSupported("7"),
   ParallelSilconSupported("8"),
   FlexRulesCompleteOnPacket("9");
   
   private static final String GROUP = "3.5.2.1.1.";
   
   private final ObjectId objectId;
   
   private OperationalEvents( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId);
   }
    
   public ObjectId getObjectId()
   {
      return objectId;
   }
}
