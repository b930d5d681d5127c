package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable contains the polling-interval that is used by the TCP/IP plug-in to to 
 * send data request packets to devices that support UDP.
 */
public class PollInterval {
    /**
     * Suffix under the tcpip Group OID. Per the class comment, it governs UDP data requests.
     */
    private static final String kUniqueOid = "5";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
