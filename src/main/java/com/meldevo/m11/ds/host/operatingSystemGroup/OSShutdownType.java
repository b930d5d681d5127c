/*
 * Pairs an ObjectId, this package's Group OID with ".4" appended, with three shutdown-type codes,
 * kDown, kHibernate and kDownAndOff, numbered 0 to 2.
 */
package com.meldevo.m11.ds.host.operatingSystemGroup;

import com.meldevo.m11.arch.ObjectId;

public class OSShutdownType
{
    private static final String kUniqueOid = "4";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + OSShutdownType.kUniqueOid);
    
    public static final int kDown = 0;
    public static final int kHibernate = 1;
    public static final int kDownAndOff = 2;
}
