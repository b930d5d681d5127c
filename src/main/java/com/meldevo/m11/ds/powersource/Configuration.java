package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Configuration
{
   LowBatteryRuntime("1"),
   Update("2") ,
   LowBatteryRuntimeList("3");
   
   private static final String GROUP = "3.1.9.";
   
   private final ObjectId objectId;
   
   private Configuration( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId);
   }
    
   public ObjectId getObjectId()
   {
      return objectId;
   }
}
