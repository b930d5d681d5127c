package com.meldevo.m11.ds.powersource.state;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a namespace for constants that describe the State
 * Low Battery Attribute of a PowerSource.
 */
public class LowBattery
{

    /**
     * Low Battery Value Constant.
     */
    public static final int kLowBattery = 1;

    /**
     * Battery Discharged Value Constant.
     */
    public static final int kBatteryDischarged = 2;

    /**
     * Battery Charge In Range Value Constant.
     */
    public static final int kBatteryChargeInRange = 3;

    /**
     * This suffix follows the group id and a dot, so it must differ from every other attribute
     * suffix in this group. The value constants above start at one, so zero is not among the
     * values this class defines.
     */
    private static final String kUniqueOid = "4";


    /**
     * Object ID of this object.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
