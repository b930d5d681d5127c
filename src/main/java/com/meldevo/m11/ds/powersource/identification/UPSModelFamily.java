/*
 * Defines model-family codes 0 through 5 and the identifier Group.kOid followed by ".9".
 */
package com.meldevo.m11.ds.powersource.identification;

import com.meldevo.m11.arch.ObjectId;

public class UPSModelFamily {
    /**
     * Zero stands for an unknown family, and the known families take the values 1 to 5 in
     * sequence.
     */
    public static final int kUnknown = 0x00000000;
    public static final int kBackUPS = 0x00000001;
    public static final int kSmartUPS = 0x00000002;
    public static final int kMatrixUPS = 0x00000003;
    public static final int kSymmetra = 0x00000004;
    public static final int kSilcon = 0x00000005;
    
    private static final String kUniqueOid = "9";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
