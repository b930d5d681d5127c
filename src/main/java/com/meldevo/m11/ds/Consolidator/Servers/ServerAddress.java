package com.meldevo.m11.ds.Consolidator.Servers;

import com.meldevo.m11.arch.ObjectId;

/**
 * The class for accessing the ServerAddress Control.
 *
 * @see         ServerAddress
 */
public class ServerAddress
{
    /**
     * A unique OID created by appending this identifier to the OID of the Servers.Control.Group Control.
     */
    private static final String kUniqueOid = "7";

    /**
     * The OID of the ServerAddress Control
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
