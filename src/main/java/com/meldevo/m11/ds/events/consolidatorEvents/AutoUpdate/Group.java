package com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

/**
 * Contains all events produced by the AutoUpdate object.
 */

public class Group {
    /*******************************************************************************************************************
    * Object ID of this event group.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId("3.5.3.4");
}
