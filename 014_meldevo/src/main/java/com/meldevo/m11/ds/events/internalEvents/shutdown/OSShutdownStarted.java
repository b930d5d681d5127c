package com.meldevo.m11.ds.events.internalEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

/**
 *  This is sent when the StartShutdown method is called.
 */
public class OSShutdownStarted
{
    //------------------------------------------------------------------------
    //                              Constants
    //------------------------------------------------------------------------
    private static final String kUniqueOid = "11";
    /**
     * The id is formed as the group id plus ".11", which must stay distinct from the other events
     * in this group (12 and 13).
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid +"."+ "11");
}
