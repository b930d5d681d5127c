package com.meldevo.m11.ds.events.consolidatorEvents.Communications;

import com.meldevo.m11.arch.ObjectId;

public class ServerDataRead {
    private static final String kUniqueOid = "2";
    /*******************************************************************************************************************
    *  Offered by the Communications class.  Indicates that an AP device has been written with the
    *  communication details for the GroupConsole.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
