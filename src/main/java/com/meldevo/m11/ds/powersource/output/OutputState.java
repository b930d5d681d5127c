/*
 * Defines the output state identifier, which is the output Group's identifier plus ".1", along
 * with nine distinct plain int codes running from 0 for unknown up to 8 for self test. Any new
 * state needs a number not already used here.
 */
package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

public class OutputState
{

   public static final int kUnknown      = 0;
   public static final int kOnline       = 1;
   public static final int kOnBattery    = 2;
   public static final int kOnSmartBoost = 3;
   public static final int kBypass       = 4;
   public static final int kOff          = 5;
   public static final int kOnSmartTrim  = 6;
   public static final int kOverload     = 7;
   public static final int kSelfTest     = 8;

   private static final String kUniqueOid = "1";
   public static final ObjectId kOid = 
      new ObjectId( Group.kOid + "." + kUniqueOid );
 
}
