package com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

public class DownloadProgress {
    private static final String kUniqueOid = "2";
    /*******************************************************************************************************************
    *  Offered by the AutoUpdate class.  Provides progress information for the download of an update.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
