package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable has information about the reason for the UPS to go into bypass
 */
public class BypassReason {

    /**
     * The UPS is not in bypass
     */
    public static final int kNotInBypass = 1;
    
    /**
     * The UPS is in bypass due to hardware failure
     */
    public static final int kHardwareFailure = 2;
    
    /**
     * The UPS is in bypass due to switch triggered bypass (smart bypass mode)
     */
    public static final int kSwitchedBypass = 3;
    
    /**
     * The UPS is in bypass due to software triggered bypass (smart bypass mode)
     */
    public static final int kSoftwareBypass = 4;
    
    /**
     * The UPS is in bypass due to failure triggered bypass (smart bypass mode)
     */
    public static final int kFailureBypass = 5;
    
    /**
     * Suffix joined to the bypass Group OID to form kOid. The reason codes above start at 1
     * (kNotInBypass), unlike the contactor status codes, which start at 0.
     */
    private static final String kUniqueOid = "2";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
