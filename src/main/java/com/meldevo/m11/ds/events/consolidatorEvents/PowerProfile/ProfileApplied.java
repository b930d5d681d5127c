package com.meldevo.m11.ds.events.consolidatorEvents.PowerProfile;

import com.meldevo.m11.arch.ObjectId;

public class ProfileApplied {
    private static final String kUniqueOid = "1";
    /*******************************************************************************************************************
    *  Offered by the PowerProfile class after an attempt to apply a power state change.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

    /**
     * Only kSuccessful means the change was applied. kNoStoredProfile is marked as informational
     * rather than an error. Values must stay distinct because receivers compare the numbers.
     */
    public static final int kSuccessful = 1;
    public static final int kFailed = 2;
    public static final int kNoSuchServer = 3;
    public static final int kNoMatchingProfile = 4;
    public static final int kNoStoredProfile = 5; //!< No error if a stored profile could not be applied. Just telling you..
}
