package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * Valid only in Smart Bypass Mode. 
 * This event indicates that the internal bypass relays of the UPS have a malfunction.
 */
public class BypassRelayMalfunction {
    
    /**
     * Suffix joined to the bypass Group OID. It must not repeat any other suffix under that group,
     * or two variables would resolve to one OID.
     */
    private static final String kUniqueOid = "6";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
