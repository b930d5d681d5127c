package com.meldevo.m11.ds.events.smartEvents;

import com.meldevo.m11.arch.ObjectId;

public class ExtendedUndervoltage
{
    private static final String kUniqueOid = "4";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + ExtendedUndervoltage.kUniqueOid);
}
