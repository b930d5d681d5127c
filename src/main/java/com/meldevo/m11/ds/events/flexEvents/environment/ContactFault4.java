package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "4", which pairs with ContactNormal4 at "8". It is the last of the fault block 1 to 4 in
 * the environment group.
 */
public class ContactFault4 {
    private static final String kUniqueOid = "4";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates a fault has occurred
    * on contact four.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
