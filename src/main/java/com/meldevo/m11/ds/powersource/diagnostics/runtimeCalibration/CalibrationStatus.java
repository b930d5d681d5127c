/*
 * Defines the object identifier for this item as the package's Group.kOid followed by ".6".
 */
package com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration;

import com.meldevo.m11.arch.ObjectId;

public class CalibrationStatus {
    private static final String kUniqueOid = "6";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
