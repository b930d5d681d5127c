package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable sets the delay before UPS turns on. When a shut down UPS is turned on, 
 * it holds for <value> seconds before turning on. If the utility voltage returns within 
 * the delay period, the uninterruptible system starts operation. For systems with no backup 
 * capability, the output is turned on immediately after utility voltage is restored. 
 * For applications with SmartUPS connected servers, this variable should be set to 4 minutes 
 * allowing for the servers to shutdown before power goes present to the UPS.  
 */
public class TurnOnDelay {
    /**
     * Suffix under the configuration group. Per the class comment, the value is in seconds, so 4
     * minutes would be 240.
     */
    private static final String kUniqueOid = "8";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
