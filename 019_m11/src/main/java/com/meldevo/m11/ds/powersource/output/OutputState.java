package com.meldevo.m11.ds.powersource.output;

import com.meldevo.m11.arch.ObjectId;

/**
 * Object which holds the output conditions that we can use to decide on 
 * setting the power source state
 *
 */
public class OutputState
{
  /**
   * Zero means unknown; the other values 1 to 7 are stored codes, so renumbering changes what they
   * mean.
   */
  public static final int  kUnknown    = 0;
  public static final int  kOnline    = 1;
  public static final int  kOnBattery    = 2;
  public static final int  kOnSmartBoost    = 3;
  public static final int  kBypass    = 4;
  public static final int  kOff    = 5;
  public static final int  kOnSmartTrim    = 6;
  public static final int  kOverload    = 7;


  private static final String  kUniqueOid    = "1";
  /**
   * The id is the output Group id followed by ".1".
   */
  public static final ObjectId  kOid         = new ObjectId( Group.kOid+"."+kUniqueOid );

}
