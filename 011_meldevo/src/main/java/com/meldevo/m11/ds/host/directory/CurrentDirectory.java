/*
 * Holds one ObjectId, made by appending ".1" to the OID of this package's Group when the class
 * initializes.
 */
package com.meldevo.m11.ds.host.directory;

import com.meldevo.m11.arch.ObjectId;

public class CurrentDirectory
{
     private static final String kUniqueOid = "1";
     
     public static final ObjectId kOid = new ObjectId(Group.kOid + "." + CurrentDirectory.kUniqueOid);
}
