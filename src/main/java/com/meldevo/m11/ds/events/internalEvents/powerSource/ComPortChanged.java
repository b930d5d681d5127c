/*
 * Gives the com-port-changed event its object id: the powerSource group id followed by ".2".
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource;

import com.meldevo.m11.arch.ObjectId;

public class ComPortChanged
{
   private static final String kUniqueOid = "2";
   
   public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
