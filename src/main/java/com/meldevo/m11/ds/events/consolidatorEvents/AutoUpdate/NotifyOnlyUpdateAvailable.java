package com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "4" under the AutoUpdate group gives "3.5.3.4.4". This is the notify-mode counterpart of
 * the two download-complete events, so each needs its own suffix.
 */
public class NotifyOnlyUpdateAvailable {
    private static final String kUniqueOid = "4";
    /*******************************************************************************************************************
    * Offered by the AutoUpdate class.  Indicates that a new GroupConsole installation image
    * is available, in Notify mode.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
