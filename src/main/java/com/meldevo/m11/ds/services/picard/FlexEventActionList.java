package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier for the action list 
 */
public class FlexEventActionList {

    private static final String kUniqueOid = "3";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
