package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable specifies the output voltage of a UPS. It can be used to configure a new output 
 * voltage before a UPS is turned on.
 */
public class OutputVoltageSelection {
    /**
     * Suffix joined to the configuration Group OID. It must stay unique among configuration
     * variables.
     */
    private static final String kUniqueOid = "2";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
