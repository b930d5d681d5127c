/*
 * Publishes the model name identifier, which is the identification Group's identifier followed by
 * ".1", built once at class load.
 */
package com.meldevo.m11.ds.powersource.identification;

import com.meldevo.m11.arch.ObjectId;

public class ModelName
{
   private static final String kUniqueOid = "1";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );

}
