package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable sets the delay before a UPS shutdown is initiated. This delay is applicable  
 * only if the UPS doesn't run on the utility power (power failure condition). If the utility 
 * power doesn't return within the delay period then the shutdown is initiated, if utility 
 * power returns within this time period the shutdown is canceled.    
 */
public class ShutdownDelay {
    /**
     * Suffix under the configuration group. It is separate from DelayBeforeShutdown ("16") even
     * though the descriptions match.
     */
    private static final String kUniqueOid = "9";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
