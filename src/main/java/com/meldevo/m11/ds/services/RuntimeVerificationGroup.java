/*
 * Maps runtime verification settings to ObjectIds under one prefix, each built once when the enum
 * loads.
 */
package com.meldevo.m11.ds.services;

import com.meldevo.m11.arch.ObjectId;

public enum RuntimeVerificationGroup
{
   VerificationFrequency            ("1"),
   RuntimeRemainingThreshold        ("2"),
   RuntimeRemainingCmdFileThreshold ("3"),
   TotalShutdownDurations           ("4");

   private static final String GROUP = "3.4.13";

   private final ObjectId objectId;

   public static ObjectId getGroup ()
   {
      return new ObjectId (GROUP);
   }
   
   private RuntimeVerificationGroup (String suffix)
   {
      objectId = new ObjectId (GROUP + "." + suffix); 
   }
   
   public ObjectId getObjectId ()
   {
      return objectId;
   }
}
