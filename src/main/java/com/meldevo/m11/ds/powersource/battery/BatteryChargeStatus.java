/*
 * Builds the battery charge status id from the group id text plus ".1" and defines two codes: 1
 * for normal and 2 for discharged.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class BatteryChargeStatus
{
    public final static int kBatteryNormal = 1;
    public final static int kBatteryDischarged = 2;


  private static final String kUniqueOid = "1";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
