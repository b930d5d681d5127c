/*
 * Publishes the phase 1 output load percentage identifier. It is the same-package output Group's
 * identifier followed by ".10".
 */
package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

public class OutputLineLoadPctPhase1
{
   private static final String kUniqueOid = "10";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
      
}
