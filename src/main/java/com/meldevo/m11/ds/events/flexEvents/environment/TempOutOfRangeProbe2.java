package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "16" is the temperature out-of-range event for probe two. It is the highest probe suffix,
 * and the communication events start at "17".
 */
public class TempOutOfRangeProbe2 {
    private static final String kUniqueOid = "16";
    /*******************************************************************************************************************
    * Offered by the environment device.  Informing the GroupConsole that environmental temperature
    * on probe two has gone outside of the set thresholds
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
