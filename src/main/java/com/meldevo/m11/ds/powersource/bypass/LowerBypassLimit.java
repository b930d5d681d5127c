package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable has information about the lower frequency limit for bypass operation
 */
public class LowerBypassLimit {
    /**
     * Pairs with UpperBypassLimit, whose suffix is "8". Each limit has its own OID under the
     * bypass group.
     */
    private static final String kUniqueOid = "9";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
