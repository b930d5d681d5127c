/*
 * Names the three calibration flex events, each with an ObjectId made by appending its suffix to
 * "3.5.1.5.2.2."; CalibrationCanceled, for example, becomes "3.5.1.5.2.2.3".
 */
package com.meldevo.m11.ds.events.flexevents.powersource.diagnostics;

import com.meldevo.m11.arch.ObjectId;

public enum Calibration
{
   CalibrationStarted("1"),
   CalibrationComplete("2"),
   CalibrationCanceled("3");
   
   private static final String GROUP = "3.5.1.5.2.2.";
   
   private final ObjectId objectId;
   
   private Calibration( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
       
   public ObjectId getObjectId()
   {
      return objectId;
   }  
}
