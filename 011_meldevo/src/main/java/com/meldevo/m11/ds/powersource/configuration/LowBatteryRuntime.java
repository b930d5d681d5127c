package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable contains the minimum remaining battery operation time in minutes before the 
 * power source will signal LowBattery. LowBattery is indicated by the PowerSourceOutputstatus. 
 * If the remaining battery time falls below this threshold, a moving load on the UPS may shutdown. 
 * This limit can be used to dynamically configure the shutdown set point.
 */
public class LowBatteryRuntime {
    /**
     * Suffix under the configuration group. The value is a threshold in minutes of remaining
     * runtime.
     */
    private static final String kUniqueOid = "1";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
