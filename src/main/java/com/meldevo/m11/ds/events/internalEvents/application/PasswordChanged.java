/*
 * Gives the password-changed event its object id: the application group id followed by ".4".
 */
package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

public class PasswordChanged
{
   private static final String kUniqueOid = "4";
   
   public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
