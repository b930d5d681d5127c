package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a unique identifier for the Reset Application to Defaults 
 */
public class ResetApplicationToDefaults {

    /**
     * Appended to the omaha group id; the suffix must stay unique among the omaha ids.
     */
    private static final String kUniqueOid = "4";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
