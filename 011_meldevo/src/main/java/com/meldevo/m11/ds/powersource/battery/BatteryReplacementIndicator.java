/*
 * Pairs an ObjectId, the battery Group OID with ".6" appended, with two int codes saying whether a
 * battery needs replacement.
 */
package com.meldevo.m11.ds.powersource.battery;

import com.meldevo.m11.arch.ObjectId;

public class BatteryReplacementIndicator
{
    /**
     * Codes start at 1, so 0 is not a valid replacement state here.
     */
    public final static int kBatteryDoesNotNeedReplacement = 1;
    public final static int kBatteryNeedsReplacement = 2;

    private static final String kUniqueOid = "6";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + BatteryReplacementIndicator.kUniqueOid);
}
