package com.meldevo.m11.ds.events.internalEvents.shutdownerlets;

import com.meldevo.m11.arch.ObjectId;

public class ExecutionDelayChanged
{
    /**
     * The id becomes "3.5.2.5.2"; suffixes here must not repeat within this Group.
     */
    private static final String kUniqueOid = "2";
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + ExecutionDelayChanged.kUniqueOid);
}
