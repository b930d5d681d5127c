package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "15" is the temperature out-of-range event for probe one. Unlike humidity, the
 * temperature out-of-range suffixes follow probe order.
 */
public class TempOutOfRangeProbe1 {
    private static final String kUniqueOid = "15";
    /*******************************************************************************************************************
    * Offered by the environment device.  Informing the GroupConsole that environmental temperature
    * on probe one has gone outside of the set thresholds
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
