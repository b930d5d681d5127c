package com.meldevo.m11.ds.events.internalEvents.rms;

import com.meldevo.m11.arch.ObjectId;

public class GetRegistrationStart
{
   private static final String kUniqueOid = "4";

   /**
    * Suffix "4". GetRegistrationStop uses "5".
    */
   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
