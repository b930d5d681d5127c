/*
 * Holds result codes numbered from 1 and the identifier Group.kOid followed by ".2".
 */
package com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration;

import com.meldevo.m11.arch.ObjectId;

public class LastCalibrationResult {
    /**
     * Zero is not one of these codes, because the sequence starts at 1.
     */
    public static final int kUnknown = 0x00000001;
    public static final int kCompleted = 0x00000002;
    public static final int kCancelled= 0x00000003;

    private static final String kUniqueOid = "2";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
