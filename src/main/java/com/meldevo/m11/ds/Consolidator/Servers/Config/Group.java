package com.meldevo.m11.ds.Consolidator.Servers.Config;

import com.meldevo.m11.arch.ObjectId;

/**
 * Root OID of the Servers.Config group; each control appends its own suffix.
 */
public class Group {

    /**
     * The OID of the Servers.Config group.
     */
    public static final ObjectId kOid = new ObjectId("3.8.2.1");
}
