package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "2", which pairs with ContactNormal2 at "6". The suffix must not collide with any other
 * event in the environment group.
 */
public class ContactFault2 {
    private static final String kUniqueOid = "2";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates a fault has occurred
    * on contact two.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
