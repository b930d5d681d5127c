package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable configures the high transfer limit. If the input voltage exceeds this threshold, 
 * the UPS operates in Buck boost mode or transfers to battery backup (if no buck boost 
 * capability is available in the HW platform).  As soon as the input voltage falls below the 
 * high transfer voltage, it returns to normal operation. The unit for the voltage is Volt. 
 */
public class HighTransferVoltage {
    /**
     * Pairs with LowTransferVoltage ("4"). Both are voltage thresholds in volts.
     */
    private static final String kUniqueOid = "3";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
