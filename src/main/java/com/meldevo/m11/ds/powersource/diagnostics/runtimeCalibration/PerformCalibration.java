/*
 * Forms the object identifier for this item from the package's Group.kOid plus the suffix ".4".
 */
package com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration;

import com.meldevo.m11.arch.ObjectId;

public class PerformCalibration {
    private static final String kUniqueOid = "4";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
