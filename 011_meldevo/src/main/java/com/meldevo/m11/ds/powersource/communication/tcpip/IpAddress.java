package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable specifies the IP address of the remote server
 */
public class IpAddress {
    /**
     * Suffix joined to the tcpip Group OID with a dot.
     */
    private static final String kUniqueOid = "2";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
