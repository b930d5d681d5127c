/*
 * Publishes the manufacture date identifier, which is the identification Group's identifier
 * followed by ".4", built once at class load.
 */
package com.meldevo.m11.ds.powersource.identification;

import com.meldevo.m11.arch.ObjectId;

public class ManufactureDate
{
   private static final String kUniqueOid = "4";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );   
}
