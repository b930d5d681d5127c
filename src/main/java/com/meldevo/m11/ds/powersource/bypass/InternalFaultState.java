package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * This value defines the internal fault state of the power source.
 * It is used if SpecificState = kInternalFaultState is published.
 */
public class InternalFaultState {
    /**
     * Suffix joined to the bypass Group OID with a dot. It must stay unique within the bypass
     * group.
     */
    private static final String kUniqueOid = "10";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
