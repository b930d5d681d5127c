package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "9" starts the probe block. Humidity uses 9 to 12 and temperature uses 13 to 16, but the
 * order within humidity does not follow probe numbering.
 */
public class HumidityInRangeProbe1 {
    private static final String kUniqueOid = "9";
    /*******************************************************************************************************************
    * Offered by the environment device.  Informing the GroupConsole that environmental humidity
    * on probe one has returned to normal.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
