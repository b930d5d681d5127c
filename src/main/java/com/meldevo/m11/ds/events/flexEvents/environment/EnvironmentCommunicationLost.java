package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "18" is the loss counterpart of "17". Receivers tell loss from restoration only by these
 * two differing suffixes.
 */
public class EnvironmentCommunicationLost {
    private static final String kUniqueOid = "18";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates communications with the GroupConsole has
    * been lost.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
