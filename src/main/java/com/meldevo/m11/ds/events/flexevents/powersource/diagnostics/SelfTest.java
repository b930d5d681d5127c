/*
 * Gives the pass and fail self-test flex events ObjectIds under "3.5.1.5.2.1.", alongside the
 * calibration group "3.5.1.5.2.2.", and keeps no event id.
 */
package com.meldevo.m11.ds.events.flexevents.powersource.diagnostics;

import com.meldevo.m11.arch.ObjectId;

public enum SelfTest
{
   SelfTestPassed("1"),
   SelfTestFailed("2");
   
   private static final String GROUP = "3.5.1.5.2.1.";
   
   private final ObjectId objectId;
   
   private SelfTest( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
       
   public ObjectId getObjectId()
   {
      return objectId;
   }  
}
