/*
 * Builds this item's object identifier by appending ".5" to the package's Group.kOid.
 */
package com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration;

import com.meldevo.m11.arch.ObjectId;

public class CancelCalibration {
    private static final String kUniqueOid = "5";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
