package com.meldevo.m11.ds.powersource.state;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a namespace for constants that describe the State
 * Runtime Calibrating Attribute of a PowerSource.
 */
public class RuntimeCalibrating
{

    /**
     * In Calibration Value Constant.
     */
    public static final int kInCalibration = 1;

    /**
     * Not In Calibration Value Constant.
     */
    public static final int kNotInCalibration = 2;

    /**
     * This suffix follows the group id and a dot, so it must differ from every other attribute
     * suffix in this group. The calibration values start at one, so zero is neither of them.
     */
    private static final String kUniqueOid = "8";


    /**
     * Object ID of this object.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
