package com.meldevo.m11.ds.events.consolidatorEvents.Communications;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "1" under Communications gives "3.5.3.2.1". This id differs from the ClientProxy event
 * mentioned above, because that one lives under another group even though it reports the same
 * change.
 */
public class NetworkCommStatusChanged {
    private static final String kUniqueOid = "1";
    /*******************************************************************************************************************
    * Offered by the Communications class.  Indicates that communication status (with at least one
    * AP device) has changed. There is also a ClientProxy event which indicates this, which is relayed by
    * the Communications class.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
