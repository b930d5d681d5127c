package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "11" belongs to probe two, while probe one out-of-range uses "12". Receivers must go by
 * this constant, not by assuming numbering follows the class name.
 */
public class HumidityOutOfRangeProbe2 {
    private static final String kUniqueOid = "11";
    /*******************************************************************************************************************
    * Offered by the environment device.  Informing the GroupConsole that environmental humidity
    * on probe two has gone outside of the set thresholds
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
