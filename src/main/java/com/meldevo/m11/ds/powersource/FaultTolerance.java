/*
 * Lists eleven fault-tolerance objects, each tied to an ObjectId formed from the group prefix and
 * its leaf, and supplies integer codes for reading four of the status objects. Leaves run from 1
 * to 11 in declaration order.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

/** FaultTolerance Group */
public enum FaultTolerance {
    NumberOfInverters("1"),
    /* Number of inverters considered to have failed. */
    NumberOfBadInverters("2"),
    CurrentRedundancy("3"),
    RequiredRedundancy("4"),
    CurrentLoadCapability("5"),
    RequiredLoadCapability("6"),
    RedundantIMStatus("7"),
    RedundancyStatus("8"),
    LoadCapabilityStatus("9"),
    PowerModuleStatus("10"),
    ParallelRedundancyStatus("11");

    /** Load capability status */
    public static final int LOAD_CAPABILITY_UNKNOWN = 0;
    public static final int LOAD_CAPABILITY_NORMAL = 1;
    public static final int LOAD_CAPABILITY_LOST = 2;

    /** Power module status */
    public static final int POWER_MODULE_STATUS_UNKNOWN = 0;
    public static final int POWER_MODULE_STATUS_NORMAL = 1;
    public static final int POWER_MODULE_STATUS_FAILED = 2;

    /** Redundancy status */
    public static final int REDUNDANCY_UNKNOWN = 0;
    public static final int REDUNDANCY_NORMAL = 1;
    public static final int REDUNDANCY_LOST = 2;

    /** Redundant IM status */
    public static final int RIM_PRESENT = 1;
    /**
     * Unlike the other status code sets here, this one has no zero code: present is 1 and not
     * present is 2.
     */
    public static final int RIM_NOT_PRESENT = 2;

    private final static String GROUP = "3.1.7.";
    private final ObjectId objectId;

    /**
     * Each constant builds its ObjectId once, so ParallelRedundancyStatus, the last leaf, resolves
     * to 3.1.7.11.
     */
    FaultTolerance(final String leaf) {
        objectId = new ObjectId(GROUP + leaf);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
