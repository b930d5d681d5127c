package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable configures the low transfer voltage limit. If the input voltage falls short of 
 * this threshold, the UPS operates in Buck boost mode or transfers to battery backup 
 * (if no buck boost capability is available in the HW platform).  As soon as the input voltage 
 * exceeds the low transfer voltage, it returns to normal operation. 
 * The unit for the voltage is Volt. 
 */
public class LowTransferVoltage {
    /**
     * Pairs with HighTransferVoltage ("3"). This suffix is joined to the configuration Group OID.
     */
    private static final String kUniqueOid = "4";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
