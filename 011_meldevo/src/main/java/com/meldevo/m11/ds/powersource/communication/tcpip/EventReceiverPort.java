package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable contains the ip port number that is used by the TCP/IP plug-in 
 * to connect the devices that support events over TCP/IP.
 */
public class EventReceiverPort {
    /**
     * Suffix under the tcpip Group OID. It is distinct from DataRequestPort ("8").
     */
    private static final String kUniqueOid = "6";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
