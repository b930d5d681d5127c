/*
 * Builds the battery disconnected id from the group id text plus ".11" and defines two codes: 1
 * for normal and 2 for disconnected.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class BatteryDisconnected
{
    public final static int kBatteryNormal = 1;
    public final static int kBatteryDisconnected = 2;


  private static final String kUniqueOid = "11";       
  public static final ObjectId kOid = new ObjectId ( Group.kOid + "." + kUniqueOid );
}
