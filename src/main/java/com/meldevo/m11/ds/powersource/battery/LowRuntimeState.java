/*
 * Pairs an ObjectId, the battery Group OID with ".19" appended, with three int runtime-state codes
 * numbered 0 to 2.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class LowRuntimeState
{
    /**
     * These codes begin at 0, unlike those in BatteryChargeStatus and BatteryReplacementIndicator,
     * which begin at 1.
     */
    public final static int kSufficientRuntimeAvailable = 0;
    public final static int kInsufficientRuntimeAvailable = 1;
    public final static int kLowRuntimeRemaining = 2;

    private static final String kUniqueOid = "19";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + LowRuntimeState.kUniqueOid);
}
