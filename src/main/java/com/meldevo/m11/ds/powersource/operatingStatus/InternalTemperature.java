/*
 * Publishes the internal temperature identifier. It is formed from the operating status Group in
 * this same package plus ".1".
 */
package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

public class InternalTemperature
{
   private static final String kUniqueOid = "1";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
  
}
