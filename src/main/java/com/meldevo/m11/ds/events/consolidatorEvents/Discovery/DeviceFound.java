package com.meldevo.m11.ds.events.consolidatorEvents.Discovery;

import com.meldevo.m11.arch.ObjectId;

public class DeviceFound {
    private static final String kUniqueOid = "1";
    /*******************************************************************************************************************
    * Offered by the Discovery class.  Provides information about a device discovered during UPnP discovery.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
