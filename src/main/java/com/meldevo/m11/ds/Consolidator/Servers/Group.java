package com.meldevo.m11.ds.Consolidator.Servers;

import com.meldevo.m11.arch.ObjectId;

/**
 * Root OID of the Servers group; each control appends its own suffix.
 */
public class Group {

    /**
     * The OID of the Servers.Control group.
     */
    public static final ObjectId kOid = new ObjectId("3.8.2");
}
