package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier for a DataLogDisplayList that can be
 * used to create (POST) data log display to the Data Source. 
 */

public class DataLogDisplayList {

    private static final String kUniqueOid = "6";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
