/*
 * Gives the timeout event its object id: the powerSource group id followed by ".1".
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource;

import com.meldevo.m11.arch.ObjectId;

public class Timeout
{
   private static final String kUniqueOid = "1";
   
   public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
