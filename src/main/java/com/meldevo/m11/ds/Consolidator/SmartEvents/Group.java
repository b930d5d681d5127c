package com.meldevo.m11.ds.Consolidator.SmartEvents;

import com.meldevo.m11.arch.ObjectId;

/**
 * Root OID of the SmartEvents group; each status appends its own suffix.
 */
public class Group {

    /**
     * The OID of the SmartEvents group.
     */
    public static final ObjectId kOid = new ObjectId("3.8.4");
}
