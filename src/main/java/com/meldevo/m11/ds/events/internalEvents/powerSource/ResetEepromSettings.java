/*
 * Gives the reset-EEPROM-settings event its object id: the powerSource group id's string form
 * followed by ".3".
 */
package com.meldevo.m11.ds.events.internalEvents.powerSource;

import com.meldevo.m11.arch.ObjectId;

public class ResetEepromSettings
{
   private static final String kUniqueOid = "3";
   
   public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
