package com.meldevo.m11.ds.events.consolidatorEvents.Communications;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "4" under the Communications group gives "3.5.3.2.4". Changing the suffix changes the id
 * that receivers match against, so it has to change on both sides.
 */
public class ConsoleVersion {
    private static final String kUniqueOid = "4";
    /*******************************************************************************************************************
    * Offered by the Communications class.  Reports the GroupConsole
    * Version. Sent to a console right after attaching.
    *******************************************************************************************************************/
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
