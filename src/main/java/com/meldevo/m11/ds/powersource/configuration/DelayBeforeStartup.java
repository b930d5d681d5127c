package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable sets the delay before starting the UPS after allowed by the battery charge. 
 * After an UPS shutdown, restart (turn on) of the UPS occurs only if the utility power returns 
 * with sufficient battery capacity, if the battery charge is insufficient for the load, 
 * utility power is restored and the battery is sufficiently charged. Set this 
 * variable to -1 to disable the turn on of the UPS.
 */
public class DelayBeforeStartup {
    /**
     * Suffix under the configuration group. Per the class comment, -1 disables turn-on, so this
     * value is signed.
     */
    private static final String kUniqueOid = "17";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
