/*
 * Defines a constant ObjectId formed by joining Group.kOid, a dot and the suffix "2".
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.outlets;

import com.meldevo.m11.arch.ObjectId;

public class Outlet1Off
{
    private static final String kUniqueOid = "2";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
