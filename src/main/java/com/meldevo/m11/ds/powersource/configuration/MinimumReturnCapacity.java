package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable specifies the minimum battery capacity required before a UPS returns to the 
 * input utility power after shutdown. At the power restore, the UPS only returns to online mode 
 * if the battery capacity fulfills the minimum return capacity requirement.
 * Set the minimum return capacity to a value in between 0...100%.  
 */
public class MinimumReturnCapacity {
    /**
     * Suffix under the configuration group. Per the class comment, the value is a percentage from
     * 0 to 100.
     */
    private static final String kUniqueOid = "6";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
