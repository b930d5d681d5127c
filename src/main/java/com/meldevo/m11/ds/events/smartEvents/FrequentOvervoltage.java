package com.meldevo.m11.ds.events.smartEvents;

import com.meldevo.m11.arch.ObjectId;

public class FrequentOvervoltage
{
    private static final String kUniqueOid = "1";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + FrequentOvervoltage.kUniqueOid);
}
