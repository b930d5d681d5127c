package com.meldevo.m11.ds.events.internalEvents.shutdownerlets;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
    /**
     * Every class in this package appends its own suffix to this root, so changing it moves all
     * their ids.
     */
    public static final ObjectId kOid = new ObjectId("3.5.2.5");
}
