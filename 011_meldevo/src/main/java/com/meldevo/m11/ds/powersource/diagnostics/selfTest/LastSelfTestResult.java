/*
 * Pairs two-letter result strings with an object identifier made of Group.kOid followed by ".3".
 */
package com.meldevo.m11.ds.powersource.diagnostics.selfTest;

import com.meldevo.m11.arch.ObjectId;

/**
 *     NO  == kNoResult_PS
 *     OK  == kPassed_PS
 *     BT  == kFailed_PS
 *     NG  == kOverload_PS
 */
public class LastSelfTestResult {
    /**
     * These results are String values, not int codes like those in the calibration result class.
     */
    public static final String kNoResult_PS = "NO";
    public static final String kPassed_PS = "OK";
    public static final String kFailed_PS = "BT";
    public static final String kOverload_PS = "NG";
    
    private static final String kUniqueOid = "3";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
