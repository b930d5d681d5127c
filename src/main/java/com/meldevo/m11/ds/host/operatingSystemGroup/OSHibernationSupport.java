/*
 * Pairs an ObjectId, this package's Group OID with ".3" appended, with two int codes:
 * kNotSupported as 0 and kSupported as 1.
 */
package com.meldevo.m11.ds.host.operatingSystemGroup;

import com.meldevo.m11.arch.ObjectId;

public class OSHibernationSupport
{
    private static final String kUniqueOid = "3";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + OSHibernationSupport.kUniqueOid);

    public static final int kNotSupported = 0;
    public static final int kSupported = 1;
}
