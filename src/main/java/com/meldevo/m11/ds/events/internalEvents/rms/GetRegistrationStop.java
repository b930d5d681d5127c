package com.meldevo.m11.ds.events.internalEvents.rms;

import com.meldevo.m11.arch.ObjectId;

public class GetRegistrationStop
{
   private static final String kUniqueOid = "5";

   /**
    * Suffix "5" is the highest used among the rms events.
    */
   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
