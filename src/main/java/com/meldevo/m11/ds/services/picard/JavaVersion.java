package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides identifiers for the labels that will identify the
 * current version of Java.
 */
public class JavaVersion
{
    private static final String kUniqueOid = "30";

    /**
     * The unique object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
