/*
 * Defines the object identifier for this item as Group.kOid followed by ".10".
 */
package com.meldevo.m11.ds.powersource.identification;

import com.meldevo.m11.arch.ObjectId;

public class DeviceID {
    private static final String kUniqueOid = "10";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
