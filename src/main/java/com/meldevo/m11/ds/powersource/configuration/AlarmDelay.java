package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * Defines when the UPS should issue an alarm when on battery power. This variable applies to the 
 * UPS related to this powersource and is applicable for all configured DHCP profiles.
 */
public class AlarmDelay {

    /**
     * Power source alarms disabled
     */
    public static final int kDisabled = 1;
    
    /**
     * Power source alarms enabled
     */
    public static final int kEnabled = 2;
    
    /**
     * Power source alarms are muted
     */
    public static final int kMuted = 3;
    
    /**
     * Power source alarms only for low battery condition
     */
    public static final int kLowBattery = 4;
    
    /**
     * Power source alarms are delayed
     */
    public static final int kDelayed = 5;
    
    /**
     * Suffix under the configuration Group OID. Alarm codes run from 1 (kDisabled) to 5
     * (kDelayed), and there is no 0 code.
     */
    private static final String kUniqueOid = "5";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
