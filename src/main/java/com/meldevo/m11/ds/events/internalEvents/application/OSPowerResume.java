/*
 * Gives the OS power-resume event its object id: the application group id followed by ".3".
 */
package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

public class OSPowerResume
{
   private static final String kUniqueOid = "3";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
