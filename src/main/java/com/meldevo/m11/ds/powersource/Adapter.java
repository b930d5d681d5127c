/*
 * Gives the MaStatusPage constant an ObjectId made by appending its leaf to the group prefix,
 * yielding 3.1.13.1.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

/** MaStatusPage - Adapter Group */
public enum Adapter {
    MaStatusPage("1");

    private final static String GROUP = "3.1.13.";
    private final ObjectId objectId;

    Adapter(final String leaf) {
        objectId = new ObjectId(GROUP + leaf);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
