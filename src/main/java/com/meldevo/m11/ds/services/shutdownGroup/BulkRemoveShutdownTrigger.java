/*
 * Publishes the bulk remove trigger's object id, which is the shutdown group's id followed by
 * ".8".
 */
package com.meldevo.m11.ds.services.shutdownGroup;

import com.meldevo.m11.arch.ObjectId;

public class BulkRemoveShutdownTrigger {
    private static final String kUniqueOid = "8";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
