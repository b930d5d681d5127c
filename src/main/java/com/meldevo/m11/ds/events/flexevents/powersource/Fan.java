/*
 * Maps the fan failure and normal states to object identifiers, each made by appending a per-state
 * suffix to a shared group prefix.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Fan {

    FanFailure("1"),
    FanNormal("2");


    private static final String GROUP = "3.5.1.5.7.";
    private final ObjectId objectId;

    /**
     * The suffix is concatenated after the group prefix, so FanFailure's identifier is built from
     * "3.5.1.5.7.1".
     */
    private Fan(String suffix){
        objectId = new ObjectId(GROUP+suffix);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
