package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides an object Id that can be used to uniquely identify all
 * of the objects that are a part of the DS Picard Module.
 */

public class Group {

    /**
     * The Object Id for the DS Picard Module.
     */
    public static final ObjectId kOid = new ObjectId("3.4.100");

}
