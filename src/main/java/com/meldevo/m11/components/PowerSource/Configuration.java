/*
 * Holds the permanent storage and component ID that power-source code reads back through the
 * interface getters; values arrive either through the two-argument constructor or through the
 * setters, and each getter returns whatever was stored last.
 */
package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;

/*
 * Holder for the ComponentID and PermanentStorage
 */
public class Configuration implements IConfiguration {
    IPermanentStorage thePermStorage;
    ComponentID theComponentId;

    public Configuration(IPermanentStorage storage, ComponentID id) {
        thePermStorage = storage;
        theComponentId = id;
    }

    /**
     * Leaves both fields null until the setters run, so callers must set them before the getters
     * are used.
     */
    public Configuration() {}

    public void setPermanentStorage(IPermanentStorage storage) {
        thePermStorage = storage;
    }
    public IPermanentStorage getPermanentStorage() {
        return thePermStorage;
    }
    public void setComponentId(ComponentID id) {
        theComponentId = id;
    }
    public ComponentID getComponentId() {
        return theComponentId;

    }
}
