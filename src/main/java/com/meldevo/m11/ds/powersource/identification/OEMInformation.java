/*
 * Builds the object identifier for this item by appending ".16" to Group.kOid.
 */
package com.meldevo.m11.ds.powersource.identification;

import com.meldevo.m11.arch.ObjectId;

public class OEMInformation {
    private static final String kUniqueOid = "16";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
