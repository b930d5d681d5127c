package com.meldevo.m11.ds.events.consolidatorEvents.Discovery;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "2" under the Discovery group gives "3.5.3.1.2". The comment below names DeviceList, but
 * the id is still formed from the Discovery group.
 */
public class DiscoveryStarted {
    private static final String kUniqueOid = "2";
    /*******************************************************************************************************************
    * Offered by the DeviceList class.  Just tells you that discovery has started.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
