package com.meldevo.m11.ds.events.internalEvents.application;

import com.meldevo.m11.arch.ObjectId;

/**
 * Event signifying, that a users succesfully logged in
 * 
 *
 */
public class LogUserLoggedIn
{
    /**
     * This is appended to the group OID and must differ from every sibling event suffix in this
     * package.
     */
    private static final String kUniqueOid = "10";
    
    /**
     * The full event id is the group OID followed by ".10".
     */
    public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
