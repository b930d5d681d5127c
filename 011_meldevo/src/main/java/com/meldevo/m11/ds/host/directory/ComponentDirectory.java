/*
 * Holds one ObjectId, made by appending ".2" to the OID of this package's Group when the class
 * initializes.
 */
package com.meldevo.m11.ds.host.directory;

import com.meldevo.m11.arch.ObjectId;

public class ComponentDirectory
{
    private static final String kUniqueOid = "2";
    
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + ComponentDirectory.kUniqueOid);
}
