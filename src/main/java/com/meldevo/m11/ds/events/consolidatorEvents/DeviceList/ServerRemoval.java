package com.meldevo.m11.ds.events.consolidatorEvents.DeviceList;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "2" under DeviceList gives "3.5.3.3.2".
 */
public class ServerRemoval {
    private static final String kUniqueOid = "2";
    /*******************************************************************************************************************
    *  Offered by the DeviceList class when an attempt to remove an AP device is completed.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

    /**
     * These codes are separate from ServerAddition's, so kUnknownHost is 4 in both only by layout.
     * Compare them against this class's constants.
     */
    public static final int kSuccess         = 1;
    public static final int kFailure         = 2;
    public static final int kWasNotOnList    = 3;
    public static final int kUnknownHost     = 4;
}
