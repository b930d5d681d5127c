package com.meldevo.m11.ds.events.internalEvents.shutdownerlets;

import com.meldevo.m11.arch.ObjectId;

public class AppShutConfig
{
    /**
     * The id becomes "3.5.2.5.1", built from the Group id in this package.
     */
    private static final String kUniqueOid = "1";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + AppShutConfig.kUniqueOid);
}
