/*
 * Defines one input object, InputLineVoltage, whose ObjectId joins the group prefix with leaf 2 to
 * give 3.1.4.2.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

/** Input Group */
public enum Input {
    InputLineVoltage("2");

    private final static String GROUP = "3.1.4.";
    private final ObjectId objectId;

    Input(final String leaf) {
        objectId = new ObjectId(GROUP + leaf);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
