package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable has information about the upper frequency limit for bypass operation
 */
public class UpperBypassLimit {   
    /**
     * Pairs with LowerBypassLimit, whose suffix is "9". The suffix is joined to the bypass Group
     * OID.
     */
    private static final String kUniqueOid = "8";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
