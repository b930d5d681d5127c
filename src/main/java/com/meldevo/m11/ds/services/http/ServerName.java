package com.meldevo.m11.ds.services.http;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier for the server name
 * attribute.
 */
public class ServerName {

    private static final String kUniqueOid = "4";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
