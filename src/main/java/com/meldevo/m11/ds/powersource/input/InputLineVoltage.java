package com.meldevo.m11.ds.powersource.input;

import com.meldevo.m11.arch.ObjectId;

/**
 * A class to hold the OID for the Power Source Input Group's Input Line
 * Voltage (RMS) Object.
 */
public class InputLineVoltage
{
   private static final String kUniqueOid = "2";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
}
