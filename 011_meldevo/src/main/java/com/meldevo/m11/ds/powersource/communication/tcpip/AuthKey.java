package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable contains the authorization PIN (key) that is needed for all accesses. 
 * This variable is valid only if the device interface type is set to TCPIP.
 */
public class AuthKey {
    /**
     * Joined to the tcpip Group OID. The class comment says it applies only when the interface
     * type is TCPIP.
     */
    private static final String kUniqueOid = "4";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
