package com.meldevo.m11.ds.Consolidator.PowerProfile.Control;

import com.meldevo.m11.arch.ObjectId;

/**
 * The class for accessing the ApplyProfile Control..
 *
 * @see         ApplyProfile
 */
public class ApplyProfile
{
    /**
     * A unique OID created by appending this identifier to the OID of the PowerProfile.Control.Group Control.
     */
    private static final String kUniqueOid = "3";

    /**
     * The OID of the ApplyProfile Control
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
