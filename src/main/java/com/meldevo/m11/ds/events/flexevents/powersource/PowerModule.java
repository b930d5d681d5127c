/*
 * Gives each power-module event constant a fixed ObjectId, built once from the shared group prefix
 * plus its suffix, and returns it through a getter.
 */
package com.meldevo.m11.ds.events.flexevents.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum PowerModule {

    PowerModuleAdded("1"),
    PowerModuleRemoved("2"),
    PowerModuleFailed("3"),
    PowerModuleOk("4");

    /**
     * Ids are this prefix plus the suffix, e.g. PowerModuleOk becomes "3.5.1.5.10.4".
     */
    private static final String GROUP = "3.5.1.5.10.";
    private final ObjectId objectId;

    /**
     * GROUP is a compile-time constant, so it is already usable in this enum constructor.
     */
    private PowerModule(String suffix){
        objectId = new ObjectId(GROUP+suffix);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
