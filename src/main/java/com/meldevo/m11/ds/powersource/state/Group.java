package com.meldevo.m11.ds.powersource.state;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a namespace for constants that describe the State
 * Group of a PowerSource.
 */
public class Group
{

    /**
     * Object ID of this object.
     */
    public static final ObjectId kOid = new ObjectId("3.1.15");
}
