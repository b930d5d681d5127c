/*
 * Publishes the phase 3 output load percentage identifier. It is the same-package output Group's
 * identifier followed by ".12".
 */
package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

public class OutputLineLoadPctPhase3
{
   private static final String kUniqueOid = "12";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
      
}
