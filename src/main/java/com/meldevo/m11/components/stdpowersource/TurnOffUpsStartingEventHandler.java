/*
 * Runs the inherited shutdown flow unchanged for the turn-off-UPS-starting event, only returning a
 * different trigger id. The constructor is package-private, so only code in this package can
 * create it.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.pcns.ServiceManager;

public class TurnOffUpsStartingEventHandler extends ShutdownEventHandler {

    private ObjectId theTriggerObjectId = ShutdownEvents.TurnOffUpsStarting.getObjectId();

    TurnOffUpsStartingEventHandler(PowerSourceComponent component, DataConsumerAdapter adapter, DataSourceAdapter sourceAdapter, ServiceManager sm) {
        super(component, adapter, sourceAdapter, sm);
    }

    @Override
    public ObjectId getTriggerObjectId() {
        return theTriggerObjectId;
    }
}
