package com.meldevo.m11.ds.events.internalEvents.shutdown;

import com.meldevo.m11.arch.ObjectId;

/**
 *  This is sent when the shutdown process sends the shutdown command to the 
 * Managed Pdu
 */
public class ShutdownCommandSent
{
    //------------------------------------------------------------------------
    //                              Constants
    //------------------------------------------------------------------------
    private static final String kUniqueOid = "12";
    /**
     * Built as the group id plus ".12"; the suffix duplicates kUniqueOid, so both must be edited
     * together or the id will not match it.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid +"."+ "12");
}
