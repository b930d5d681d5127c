/*
 * Holds ObjectIds for three control settings, each built from the 3.1.10. prefix and its leaf, so
 * TurnOffSOGOnShutdown becomes 3.1.10.10.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

/** Control Group */
public enum Control {
    /** DS: 3.1.10.8 */
    TurnOffPowerSourceOnShutdown("8"),
    /** DS: 3.1.10.9 */
    RequiredShutdownDelay("9"),
    TurnOffSOGOnShutdown("10");

    private final static String GROUP = "3.1.10.";
    private final ObjectId objectId;

    Control(final String leaf) {
        objectId = new ObjectId(GROUP + leaf);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
