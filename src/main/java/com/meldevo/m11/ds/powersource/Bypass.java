/*
 * Names four bypass objects, each holding an ObjectId of the group prefix plus its leaf, and
 * defines integer codes for the bypass state, contactor status and manual bypass state readings.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

/** Bypass Group */
public enum Bypass {
    BypassState("1"),
    BypassReason("2"),
    BypassContactorStatus("3"),
    ManualBypassState("4");

    /** BypassContactorStatus */
    public static final int UNKNOWN = 0;
    public static final int CONTACTOR_NORMAL = 1;
    public static final int CONTACTOR_FAILED = 2;

    /** BypassState enumeration values */
    public static final int NOT_IN_BYPASS = 1;
    public static final int MAINTENANCE = 2;
    public static final int FAULT = 3;
    public static final int IN_BYPASS = 3;
    public static final int RETURN_FROM_BYPASS = 4;
    public static final int MANUAL_BYPASS = 5;
    /** ManualBypassState */
    public static final int NOT_IN_MANUAL_BYPASS = 6;

    /**
     * The trailing dot lets each leaf be appended directly without a separator.
     */
    private final static String GROUP = "3.1.6.";
    private final ObjectId objectId;

    /**
     * Concatenation runs once per constant when the enum loads, so ManualBypassState gets 3.1.6.4.
     */
    Bypass(final String leaf) {
        objectId = new ObjectId(GROUP + leaf);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
