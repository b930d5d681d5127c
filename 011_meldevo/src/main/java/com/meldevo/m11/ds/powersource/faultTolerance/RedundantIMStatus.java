/*
 * Defines two presence codes and the identifier Group.kOid followed by ".7".
 */
package com.meldevo.m11.ds.powersource.faultTolerance;

import com.meldevo.m11.arch.ObjectId;

public class RedundantIMStatus {
    /**
     * The codes are 1 and 2, so zero is not a valid presence code.
     */
    public static final int kRIMPresent = 0x00000001;
    public static final int kRIMNotPresent = 0x00000002;

    private static final String kUniqueOid = "7";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
