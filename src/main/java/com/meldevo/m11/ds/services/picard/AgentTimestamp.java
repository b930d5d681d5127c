package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;

/**
 * This class provides a unique identifier that can be used to retrieve the
 * DS Agent timestamp.
 */

public class AgentTimestamp implements Serializable {

    private static final String kUniqueOid = "21";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
