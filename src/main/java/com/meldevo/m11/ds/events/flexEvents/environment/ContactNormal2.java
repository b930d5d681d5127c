package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "6" marks contact two returning to normal. It is four above ContactFault2's "2",
 * following the fault-plus-four pattern.
 */
public class ContactNormal2 {
    private static final String kUniqueOid = "6";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates a fault has resolved
    * on contact two.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
