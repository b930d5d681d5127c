package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "13" starts the temperature block 13 to 16. In-range events for probes one and two take
 * 13 and 14.
 */
public class TempInRangeProbe1 {
    private static final String kUniqueOid = "13";
    /*******************************************************************************************************************
    * Offered by the environment device.  Informing the GroupConsole that environmental temperature
    * on probe one has returned to normal.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
