package com.meldevo.m11.ds.events.consolidatorEvents.PowerProfile;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "2" under PowerProfile gives "3.5.3.5.2". It must differ from ProfileApplied's "1",
 * because both events come from the same group.
 */
public class ProfileProgress {
    private static final String kUniqueOid = "2";
    /*******************************************************************************************************************
    * Offered by the PowerProfile class.  Provides progress information for a power state change event.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
