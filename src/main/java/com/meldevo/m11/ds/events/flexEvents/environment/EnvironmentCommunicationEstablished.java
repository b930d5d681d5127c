package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "17" starts the communication block 17 to 19, after the probe events at 9 to 16. It pairs
 * with EnvironmentCommunicationLost at "18", and the two must stay distinct.
 */
public class EnvironmentCommunicationEstablished {
    private static final String kUniqueOid = "17";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates communications has been restored between
    * the given environment device and this GroupConsole.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
