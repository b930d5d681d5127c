package com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.SQL;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId definitions for SQL Shutdown attributes.
 *
 */
public class Group
{

    /**
     * The ObjectId of this group (3.4.1.5.2).
     */
    public static final ObjectId kOid = new ObjectId("3.4.1.5.2");

}
