package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable has information about the output frequency of the UPS.
 * This variable is valid only in SmartBypassMode.
 */
public class BypassOutputFrequency {
    
    /**
     * Appended to the bypass Group OID with a dot separator. Reusing another bypass variable's
     * suffix would make two variables share one OID.
     */
    private static final String kUniqueOid = "7";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
