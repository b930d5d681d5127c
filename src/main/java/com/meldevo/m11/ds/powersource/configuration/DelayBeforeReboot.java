package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable sets the delay before a UPS reboot is initiated. The reboot starts with the
 * shutdown of the output of the UPS. The reboot (shutdown and Turn on) only occurs if there 
 * is AC input power available. If the input power fails during the delay period, then the UPS 
 * does not reboot. AC power should be restored before the end of the delay period.
 */
public class DelayBeforeReboot {
    /**
     * Suffix under the configuration group. Per the class comment, it is distinct from
     * DelayBeforeShutdown ("16") and DelayBeforeStartup ("17").
     */
    private static final String kUniqueOid = "18";

    /**
     * The OID of the variable.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
