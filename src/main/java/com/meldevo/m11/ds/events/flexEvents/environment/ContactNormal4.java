package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "8" marks contact four returning to normal. It is four above ContactFault4's "4" and
 * closes the contact block 1 to 8.
 */
public class ContactNormal4 {
    private static final String kUniqueOid = "8";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates a fault has resolved
    * on contact four.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
