package com.meldevo.m11.ds.services.http;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides an object Id that can be used to uniquely identify all
 * of the objects that are a part of the Http Service Module.
 */

public class Group {

    /**
     * The Object Id for the Http Service Module.
     */
    public static final ObjectId kOid = new ObjectId("3.4.11");
    
}
