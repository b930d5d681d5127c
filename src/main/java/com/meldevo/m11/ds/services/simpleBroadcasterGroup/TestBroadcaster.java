package com.meldevo.m11.ds.services.simpleBroadcasterGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the TestBroadcaster method.
 * OID equals Group.kOid.TestBroadcaster.
 */
public class TestBroadcaster {
    
    /**
     * The unique ID (11) that will be appended to the Group OID to form the
     * OID for this class.
     */    	
    private static final String kUniqueOid = "11";

    /**
     * OID of the Test broadcaster method.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
