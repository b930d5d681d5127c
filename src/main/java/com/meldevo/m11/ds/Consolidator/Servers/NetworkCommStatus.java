package com.meldevo.m11.ds.Consolidator.Servers;

import com.meldevo.m11.arch.ObjectId;

/**
 * The class for accessing the NetworkCommStatus Control.
 *
 * @see         NetworkCommStatus
 */
public class NetworkCommStatus
{
    /**
     * A unique OID created by appending this identifier to the OID of the Servers.Control.Group Control.
     */
    private static final String kUniqueOid = "3";

    /**
     * The OID of the NetworkCommStatus Control
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
