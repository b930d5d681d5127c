/*
 * Maps each constant to an ObjectId built from the group prefix plus its leaf, so Name gives
 * 3.3.3.1.
 */
package com.meldevo.m11.ds.host;

import com.meldevo.m11.arch.ObjectId;

public enum OperatingSystemGroup {
    Name("1");

    private final static String GROUP = "3.3.3.";
    private final ObjectId objectId;

    OperatingSystemGroup(final String leaf) {
        objectId = new ObjectId(GROUP + leaf);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
