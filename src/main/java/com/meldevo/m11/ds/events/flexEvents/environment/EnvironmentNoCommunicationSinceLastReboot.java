package com.meldevo.m11.ds.events.flexEvents.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "19" is the last in the communication block. Unlike "17" and "18", which report a change,
 * this one reports a device with no contact since boot.
 */
public class EnvironmentNoCommunicationSinceLastReboot {
    private static final String kUniqueOid = "19";
    /*******************************************************************************************************************
    * Offered by the environment device.  Indicates that the given environment device has
    * not had communication with the GroupConsole since this machine was last rebooted. This event
    * is only sent on boot up of the GroupConsole.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
