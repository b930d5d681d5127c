package com.meldevo.m11.ds.events.internalEvents.rms;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
   /**
    * Base for the rms events. Each appends a dot and its own suffix to this id's string form.
    */
   public static final ObjectId kOid = new ObjectId("3.5.2.6");
}
