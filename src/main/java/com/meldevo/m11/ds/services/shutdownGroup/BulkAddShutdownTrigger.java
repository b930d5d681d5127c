/*
 * Publishes the bulk add shutdown trigger's object id, formed as the shutdown group's id followed
 * by ".7".
 */
package com.meldevo.m11.ds.services.shutdownGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * Bulk add shutdown trigger oid.
 */
public class BulkAddShutdownTrigger {
    private static final String kUniqueOid = "7";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
