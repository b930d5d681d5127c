package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "3", which pairs with ContactNormal3 at "7". The suffix must not collide with any other
 * event in the environment group.
 */
public class ContactFault3 {
    private static final String kUniqueOid = "3";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates a fault has occurred
    * on contact three.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
