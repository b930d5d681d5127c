/*
 * Gives the signal-type-changed event its object id: the powerSource group id followed by ".4".
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource;

import com.meldevo.m11.arch.ObjectId;

public class SignalTypeChanged
{
   private static final String kUniqueOid = "4";
   
   public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
