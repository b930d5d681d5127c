/*
 * Same pattern as Outlet1Off but with suffix "1", so both ids differ only in their last segment.
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.outlets;

import com.meldevo.m11.arch.ObjectId;

public class Outlet1On
{
    private static final String kUniqueOid = "1";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
