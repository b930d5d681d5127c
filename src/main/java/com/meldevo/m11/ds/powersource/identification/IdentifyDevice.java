/*
 * Defines device-kind codes 0 to 2 and the identifier Group.kOid followed by ".8".
 */
package com.meldevo.m11.ds.powersource.identification;

import com.meldevo.m11.arch.ObjectId;

public class IdentifyDevice {
    /**
     * Zero is used for an unknown device kind, and known kinds start at 1.
     */
    public static final int kUnknown = 0x00000000;
    public static final int kUPS = 0x00000001;
    public static final int kMSwitch = 0x00000002;
    
    private static final String kUniqueOid = "8";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
