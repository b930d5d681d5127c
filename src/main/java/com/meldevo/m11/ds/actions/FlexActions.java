package com.meldevo.m11.ds.actions;

import com.meldevo.m11.arch.ObjectId;

/**
 * Flex action enumeration
 * 
 */
public enum FlexActions {

    /** Shutdown device */
    Shutdown("1"),
    /** Execute command file */
    ExecuteCommandFile("2"),
    /** Send notification generic source */
    SendNotification("3"),
    /** Send log generic source */
    Log("4");

    private final static String GROUP = "3.6.1.";
    private final ObjectId objectId;

    private FlexActions(String id) {
        this.objectId = new ObjectId(GROUP + id);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
