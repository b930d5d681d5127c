package com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

public class GUIUpdateAvailable {
    private static final String kUniqueOid = "3";
    /*******************************************************************************************************************
    * Offered by the AutoUpdate class.  Indicates that a new GroupConsole installation image
    * is available, for a GUI OS , and has been downloaded and can now be installed.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
