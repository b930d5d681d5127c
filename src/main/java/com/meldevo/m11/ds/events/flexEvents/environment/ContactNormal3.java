package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "7" marks contact three returning to normal. It is four above ContactFault3's "3",
 * following the fault-plus-four pattern.
 */
public class ContactNormal3 {
    private static final String kUniqueOid = "7";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates a fault has resolved
    * on contact three.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
