package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable sets the delay before a UPS reboot is initiated in a parallel system, which uses  
 * a item (sleepTime) in the redundancy object with kOid=3.1.2.4.5. The reboot is initiated in time 
 * if the sleep time is chosen differently in the sleepTime item of the UPSs of a parallel system.  
 */
public class SleepTime {
    /**
     * Suffix under the configuration group. Per the class comment, it relates to the redundancy
     * object at 3.1.2.4.5.
     */
    private static final String kUniqueOid = "10";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
