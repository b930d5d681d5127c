package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * Indicates whether this source should contribute to the audible alarm reporting and if so how it
 * plays into the composite audible status.
 */
public class CompositeAudibleAlarm {
    /**
     * Suffix joined to the configuration Group OID. It must not repeat any other configuration
     * suffix.
     */
    private static final String kUniqueOid = "14";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
