package com.meldevo.m11.ds.services.http;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier for the port number for the https
 * server.
 */
public class SecurePortNumber {

    private static final String kUniqueOid = "2";

    /**
     * The unique Object Id.  This OID represents an integer value 
     * showing the port number that the web server should listen to
     * when serving https requests.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
