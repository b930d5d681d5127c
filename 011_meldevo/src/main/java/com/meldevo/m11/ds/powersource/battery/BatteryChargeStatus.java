/*
 * Pairs an ObjectId, the battery Group OID with ".1" appended, with two int charge-status codes,
 * kBatteryNormal as 1 and kBatteryDischarged as 2.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class BatteryChargeStatus {

    public final static int kBatteryNormal = 1;
    public final static int kBatteryDischarged = 2;

    private static final String kUniqueOid = "1";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + BatteryChargeStatus.kUniqueOid);
}
