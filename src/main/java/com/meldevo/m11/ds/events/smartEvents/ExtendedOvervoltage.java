package com.meldevo.m11.ds.events.smartEvents;

import com.meldevo.m11.arch.ObjectId;

public class ExtendedOvervoltage
{
    private static final String kUniqueOid = "3";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + ExtendedOvervoltage.kUniqueOid);
}
