package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "14" is the temperature in-range event for probe two. It sits directly after probe one's
 * "13", and out-of-range events take 15 and 16.
 */
public class TempInRangeProbe2 {
    private static final String kUniqueOid = "14";
    /*******************************************************************************************************************
    * Offered by the environment device.  Informing the GroupConsole that environmental temperature
    * on probe two has returned to normal.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
