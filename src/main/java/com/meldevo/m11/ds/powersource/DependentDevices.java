package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

/** DependentDevices Group */
public enum DependentDevices {
    /** DS: MeasureUps present as a list of deviceId strings */
    ListOfDevices("1"),
    /** DS: The MeasureUPS Alarm Register. UPS Summary Status */
    MeasureUpsAlarmRegister("2"),
    /** DS: MeasureUps present as a group of list of deviceId strings */
    GroupListOfDevices("3");

    private final static String GROUP = "3.1.12.";
    private final ObjectId objectId;

    DependentDevices(final String leaf) {
        objectId = new ObjectId(GROUP + leaf);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
