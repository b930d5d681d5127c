package com.meldevo.m11.ds.services.http;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier for the port number for the http
 * server.
 */
public class PortNumber {

    private static final String kUniqueOid = "1";

    /**
     * The unique Object Id.  This OID represents an integer value 
     * showing the port number that the web server should listen to
     * when serving http requests.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
