package com.meldevo.m11.ds.events.consolidatorEvents.Discovery;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "3" under Discovery gives "3.5.3.1.3". It pairs with DiscoveryStarted, so the two
 * suffixes must differ for receivers to tell start from stop.
 */
public class DiscoveryStopped {
    private static final String kUniqueOid = "3";
    /*******************************************************************************************************************
    * Offered by the DeviceList class.  Just tells you that discovery has completed.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
