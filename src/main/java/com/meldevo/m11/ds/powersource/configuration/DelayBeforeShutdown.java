package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable sets the delay before a UPS shutdown is initiated. This delay is applicable only 
 * if the UPS does not run on the utility power (power failure condition). If the utility power 
 * does not return within the delay period, then the shutdown is initiated. If utility power 
 * returns within this time period, shutdown is canceled.
 */
public class DelayBeforeShutdown {
    /**
     * Suffix under the configuration group. Per the class comment, it is a separate OID from
     * ShutdownDelay ("9").
     */
    private static final String kUniqueOid = "16";

    /**
     * The OID of the variable.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
