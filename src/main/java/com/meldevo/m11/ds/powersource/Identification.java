/*
 * Maps identification data points, such as model name, serial number and firmware revision, to
 * ObjectIds under "3.1.1.". The trailing comment on each constant shows its full id. The enum only
 * builds and returns these ids and holds no identification values.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Identification
{   
   ModelName("1"),                             //3.1.1.1
   PowerSourceID("2"),                         //3.1.1.2
   SerialNumber("3"),                          //3.1.1.3
   ManufactureDate("4"),                       //3.1.1.4
   FirmwareRevision("5"),                      //3.1.1.5
   ModelNameList("6"),                         //3.1.1.6
   EventSelector("7"),                         //3.1.1.7
   UPS_SKU("8"),                               //3.1.1.8
   NMC_SKU("9"),                               //3.1.1.9
   NMC_FW("10");                               //3.1.1.10
   
   private static final String GROUP = "3.1.1.";
   
   private final ObjectId objectId;
   
   private Identification( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
    
   public ObjectId getObjectId()
   {
      return objectId;
   }
}
