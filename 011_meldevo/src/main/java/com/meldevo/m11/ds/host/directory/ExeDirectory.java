/*
 * Holds one ObjectId, made by appending ".3" to the OID of this package's Group at class
 * initialization.
 */
package com.meldevo.m11.ds.host.directory;

import com.meldevo.m11.arch.ObjectId;

public class ExeDirectory
{
    private static final String kUniqueOid = "3";
    
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + ExeDirectory.kUniqueOid);
}
