package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable contains the UDP/IP Port where the server listens to 
 * data requests that are send as a UDP packet.
 */
public class DataRequestPort {
    /**
     * Suffix under the tcpip Group OID. It is distinct from EventReceiverPort ("6"), which holds a
     * separate port value.
     */
    private static final String kUniqueOid = "8";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
