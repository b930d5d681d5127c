/*
 * Holds the object id for one internal shutdown event, built from the shutdown group's id; the
 * class carries no behavior.
 */
package com.meldevo.m11.ds.events.internalEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

public class DeviceVerifiedShutdown
{
    //------------------------------------------------------------------------
    //                              Constants
    //------------------------------------------------------------------------
    private static final String kUniqueOid = "13";
    /**
     * The id is the group's id followed by ".13".
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid +"."+ "13");
}
