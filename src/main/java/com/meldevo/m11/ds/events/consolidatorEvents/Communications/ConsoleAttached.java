package com.meldevo.m11.ds.events.consolidatorEvents.Communications;

import com.meldevo.m11.arch.ObjectId;

public class ConsoleAttached {
    private static final String kUniqueOid = "3";
    /*******************************************************************************************************************
    *  Offered by the Communications class.  Indicates that a console was connected to the GroupConsole.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
