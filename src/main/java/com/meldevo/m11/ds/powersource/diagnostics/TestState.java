/*
 * Lists twelve int state codes numbered 0 through 0x0b in one unbroken sequence, together with the
 * object identifier Group.kOid followed by ".3".
 */
package com.meldevo.m11.ds.powersource.diagnostics;

import com.meldevo.m11.arch.ObjectId;

public class TestState {
    /**
     * The codes are consecutive, so 0x0c is the first value not used here.
     */
    public static final int kNoTest = 0x00000000;
    public static final int kBatterySelfTest = 0x00000001;
    public static final int kRuntimeCalibration = 0x00000002;
    public static final int kAbortTest = 0x00000003;
    public static final int kPassed = 0x00000004;
    public static final int kWarning = 0x00000005;
    public static final int kError = 0x00000006;
    public static final int kAborted = 0x00000007;
    public static final int kInProgressBC = 0x00000008;
    public static final int kNoneInitiated = 0x00000009;
    public static final int kResultPendingST = 0x0000000a;
    public static final int kUnavailable = 0x0000000b;

    /**
     * This has the same suffix "3" as the calibration date item, but it is joined to this
     * package's own Group.
     */
    private static final String kUniqueOid = "3";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
