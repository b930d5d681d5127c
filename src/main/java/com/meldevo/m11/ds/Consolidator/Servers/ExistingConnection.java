package com.meldevo.m11.ds.Consolidator.Servers;

import com.meldevo.m11.arch.ObjectId;

/**
 * The class for accessing the ExistingConnection Control.
 * 
 * @see         ExistingConnection
 */
public class ExistingConnection
{
    /**
     * A unique OID created by appending this identifier to the OID of the Servers.Control.Group Control.
     */
    private static final String kUniqueOid = "6";

    /**
     * The OID of the ExistingConnection Control
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
