package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "12" belongs to probe one, while probe two out-of-range uses "11". Receivers must go by
 * this constant, not by assuming probe one takes the lower number.
 */
public class HumidityOutOfRangeProbe1 {
    private static final String kUniqueOid = "12";
    /*******************************************************************************************************************
    * Offered by the environment device.  Informing the GroupConsole that environmental humidity
    * on probe one has gone outside of the set thresholds
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
