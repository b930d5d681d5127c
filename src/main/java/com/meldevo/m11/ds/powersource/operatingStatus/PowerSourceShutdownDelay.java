/*
 * Publishes the power source shutdown delay identifier, which is the operating status Group's
 * identifier followed by ".6".
 */
package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

public class PowerSourceShutdownDelay
{
   private static final String kUniqueOid = "6";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
   
}
