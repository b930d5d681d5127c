package com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

public class UpdateAvailable {
    private static final String kUniqueOid = "1";
    /*******************************************************************************************************************
    * Offered by the AutoUpdate class.  Indicates that a new GroupConsole installation image
    * is available, for a non-GUI OS, and has been downloaded and can now be installed.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
