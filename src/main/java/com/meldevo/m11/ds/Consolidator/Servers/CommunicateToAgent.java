package com.meldevo.m11.ds.Consolidator.Servers;

import com.meldevo.m11.arch.ObjectId;

/**
 * The class for accessing the CommunicateToAgent Control.
 *
 * @see         CommunicateToAgent
 */
public class CommunicateToAgent
{
    /**
     * A unique OID created by appending this identifier to the OID of the Servers.Control.Group Control.
     */
    private static final String kUniqueOid = "2";

    /**
     * The OID of the CommunicateToAgent Control
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
