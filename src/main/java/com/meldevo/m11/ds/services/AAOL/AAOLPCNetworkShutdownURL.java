/*
 * Publishes the AAOLPCNetworkShutdownURL identifier, which is the same-package AAOL Group's
 * identifier followed by ".2".
 */
package com.meldevo.m11.ds.services.AAOL;

import com.meldevo.m11.arch.ObjectId;

public class AAOLPCNetworkShutdownURL
{
   private static final String kUniqueOid = "2";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
   
}
