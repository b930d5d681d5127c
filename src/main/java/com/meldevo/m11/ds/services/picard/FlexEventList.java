package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier for the Flex Event List.
 */
public class FlexEventList {

    private static final String kUniqueOid = "1";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
