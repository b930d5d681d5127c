package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * The bypass state indicates the current bypass state.
 */
public class BypassState {

    /**
     * The bypass state is unknown
     */
    public static final int kUnknown = 1;
    
    /**
     * The bypass state is not in bypass
     */
    public static final int kNotInBypass = 2;
    
    /**
     * The bypass state is in bypass
     */
    public static final int kInBypass = 3;
    
    /**
     * Suffix joined to the bypass Group OID. The state codes above start at 1, with kUnknown = 1,
     * not 0 as in BypassContactorStatus.
     */
    private static final String kUniqueOid = "1";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
