package com.meldevo.m11.ds.events.internalEvents.rms;

import com.meldevo.m11.arch.ObjectId;

public class RegistrationStop
{
   private static final String kUniqueOid = "3";

   /**
    * Suffix "3" must differ from the other rms suffixes: 2, 4 and 5.
    */
   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
