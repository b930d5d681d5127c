package com.meldevo.m11.ds.powersource.state;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides a namespace for constants that describe the State
 * High Efficiency Attribute of a PowerSource.
 */
public class HighEfficiency
{

    /**
     * This suffix follows the group id and a dot, so it must differ from every other attribute
     * suffix in this group.
     */
    private static final String kUniqueOid = "24";


    /**
     * Object ID of this object.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
