package com.meldevo.m11.ds.events.smartEvents;

import com.meldevo.m11.arch.ObjectId;

public class FrequentUndervoltage
{
     private static final String kUniqueOid = "2";
     public static final ObjectId kOid = new ObjectId(Group.kOid + "." + FrequentUndervoltage.kUniqueOid);
}
