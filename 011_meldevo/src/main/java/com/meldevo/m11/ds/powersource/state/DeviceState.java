package com.meldevo.m11.ds.powersource.state;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a namespace for constants that describe the State
 * Device State Attribute of a PowerSource.
 */
public class DeviceState
{

    /**
     * No State Value Constant.
     */
    public static final int kNoState = 0;

    /**
     * On Line Value Constant.
     */
    public static final int kOnLine = 1;

    /**
     * On Battery Value Constant.
     */
    public static final int kOnBattery = 2;

    /**
     * Overload Value Constant.
     */
    public static final int kOverload = 3;

    /**
     * Replace Battery Value Constant.
     */
    public static final int kReplaceBattery = 4;

    /**
     * Low Battery Value Constant.
     */
    public static final int kLowBattery = 5;

    /**
     * Battery Discharged Value Constant.
     */
    public static final int kBatteryDischarged = 6;

    /**
     * Smart Boost Value Constant.
     */
    public static final int kSmartBoost = 7;

    /**
     * Smart Trim Value Constant.
     */
    public static final int kSmartTrim = 8;

    /**
     * Calibrating Value Constant.
     */
    public static final int kCalibrating = 9;

    /**
     * Self Test Value Constant.
     */
    public static final int kSelfTest = 10;

    /**
     * Bypass Power Supply Fault Value Constant.
     */
    public static final int kBypassPowerSupplyFault = 11;

    /**
     * Inverter Fault Value Constant.
     */
    public static final int kInverterFault = 12;

    /**
     * Isolation Unit Fan Failure Value Constant.
     */
    public static final int kIsolationUnitFanFailure = 13;

    /**
     * Main Relay Fault Value Constant.
     */
    public static final int kMainRelayFault = 14;

    /**
     * No Batteries Attached Value Constant.
     */
    public static final int kNoBatteriesAttached = 15;

    /**
     * Electronic Unit Fan Failure Value Constant.
     */
    public static final int kElectronicUnitFanFailure = 16;

    /**
     * Bypass Relay Fault Value Constant.
     */
    public static final int kBypassRelayFault = 17;

    /**
     * Battery Charger Fault Value Constant.
     */
    public static final int kBatteryChargerFault = 18;

    /**
     * Bypass Fault Value Constant.
     */
    public static final int kBypassFault = 19;

    /**
     * Bypass Maintenance Value Constant.
     */
    public static final int kBypassMaintenance = 20;

    /**
     * Bypass Software Value Constant.
     */
    public static final int kBypassSoftware = 21;

    /**
     * Initializing Value Constant.
     */
    public static final int kInitializing = 22;

    /**
     * Unknown Value Constant.
     */
    public static final int kUnknown = 23;

    /**
     * Internal Fault Value Constant.
     */
    public static final int kInternalFault = 24;

    /**
     * Failure Bypass Value Constant.
     */
    public static final int kFailureBypass = 25;

    /**
     * This suffix follows the group id and a dot, so it must differ from every other attribute
     * suffix in this group. The value constants above run without gaps from zero for no state up
     * to twenty five for failure bypass. They are a separate numbering from the mode constants and
     * the bit masks in StatusRegisterData, even where the names match. For example, low battery is
     * five here but sixty four as a register bit, so values from one scheme must never be compared
     * with or passed as the other. A new value appended after twenty five keeps every existing
     * number stable.
     */
    private static final String kUniqueOid = "10";


    /**
     * Object ID of this object.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
