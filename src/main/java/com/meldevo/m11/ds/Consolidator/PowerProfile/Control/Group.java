package com.meldevo.m11.ds.Consolidator.PowerProfile.Control;

import com.meldevo.m11.arch.ObjectId;

/**
 * Root OID of the PowerProfile control group; each control appends its own suffix.
 */
public class Group {

    /**
     * The OID of the PowerProfile.Control group.
     */
    public static final ObjectId kOid = new ObjectId("3.8.3.2");
}
