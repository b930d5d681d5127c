package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "10" is the humidity in-range event for probe two. Match events by class, not by assuming
 * suffix order, because out-of-range probes one and two use 12 and 11.
 */
public class HumidityInRangeProbe2 {
    private static final String kUniqueOid = "10";
    /*******************************************************************************************************************
    * Offered by the environment device.  Informing the GroupConsole that environmental humidity
    * on probe two has returned to normal.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
