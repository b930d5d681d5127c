package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier for the Flex Event Group List.
 */
public class FlexEventGroupList {

    /**
     * Appended to the omaha group id; the suffix must not repeat another omaha suffix.
     */
    private static final String kUniqueOid = "2";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
