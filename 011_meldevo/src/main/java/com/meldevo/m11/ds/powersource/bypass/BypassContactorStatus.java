package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable has information about the status of bypass contactor. 
 */
public class BypassContactorStatus {

    /**
     * The bypass contactor is in unknown state
     */
    public static final int kUnknown = 0;
    
    /**
     * The bypass contactor in normal state
     */
    public static final int kContactorNormal = 1;
    
    /**
     * The bypass contactor is in failed state
     */
    public static final int kContactorFailed = 2;
    
    /**
     * The bypass contactor is stuck in bypass position
     */
    public static final int kContactorStuckInBypass = 3;
    
    /**
     * The bypass contactor is stuck in on position
     */
    public static final int kContactorStuckInOnPosition = 4;
    
    /**
     * This suffix is appended to the bypass Group OID to form kOid, so it must stay unique among
     * the bypass variables in this package. The state codes above start at 0 (kUnknown).
     */
    private static final String kUniqueOid = "3";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
