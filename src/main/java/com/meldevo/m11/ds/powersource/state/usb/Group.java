package com.meldevo.m11.ds.powersource.state.usb;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
    /**
     * Root id for this group; Overload builds its own id by appending to the text of this one.
     */
    public static final ObjectId kOid = new ObjectId("3.1.15.1");
}
