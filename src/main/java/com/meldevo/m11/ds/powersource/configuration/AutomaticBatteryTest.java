package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * Specifies interval for the automatic battery test. This variable applies to the UPS related 
 * to this power source and is applicable for all configured DHCP profiles.
 */
public class AutomaticBatteryTest {

    /**
     * Automatic test disabled
     */
    public static final int kNever = 0;
    
    /**
     * Automatic test at startup
     */
    public static final int kAtStartup = 1;
    
    /**
     * Automatic test weekly
     */
    public static final int kWeekly = 2;
    
    /**
     * Automatic test bi-weekly
     */
    public static final int kBiWeekly = 3;
    
    /**
     * Two-digit suffix under the configuration group. Test interval codes start at 0 (kNever),
     * which means disabled, not unknown.
     */
    private static final String kUniqueOid = "11";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
