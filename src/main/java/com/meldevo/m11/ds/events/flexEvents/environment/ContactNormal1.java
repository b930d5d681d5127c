package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "5" marks contact one returning to normal. It is four above ContactFault1's "1",
 * following the fault-plus-four pattern.
 */
public class ContactNormal1 {
    private static final String kUniqueOid = "5";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates a fault has resolved
    * on contact one.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
