/*
 * Publishes the AAOLVersion identifier, which is the same-package AAOL Group's identifier followed
 * by ".5".
 */
package com.meldevo.m11.ds.services.AAOL;

import com.meldevo.m11.arch.ObjectId;

public class AAOLVersion
{
   private static final String kUniqueOid = "5";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
   
}
