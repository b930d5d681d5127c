/*
 * Forms this item's object identifier from the package's Group.kOid plus the suffix ".7".
 */
package com.meldevo.m11.ds.powersource.identification;

import com.meldevo.m11.arch.ObjectId;

public class ContactPerson {
    private static final String kUniqueOid = "7";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);    
}
