/*
 * Supplies the constant descriptor for one shutdown flex event: the event's object id, name and
 * description formatters keyed by one string, the "Shutdown" group and an HTML id. The class holds
 * no state, and each formatter getter creates a new instance.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for the TurnOffUpsStarting event, filed under the "Shutdown" group.
 */
public class TurnOffUpsStartingDescriptor implements IFlexEventDescriptor {

    @Override
    public ObjectId getObjectId() {
        return ShutdownEvents.TurnOffUpsStarting.getObjectId();
    }

    @Override
    public IFormatter getNameFormatter() {
        return new EventNameFormatter("TurnOffUpsStarting");
    }

    @Override
    public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("TurnOffUpsStarting");
    }

    @Override
    public String getGroup() {
        return "Shutdown";
    }

    @Override
    public String getHTMLId() {
        return "TurnOffUpsStarting";
    }

    @Override
    public boolean isFlexEventActionAllowed(ObjectId eventObjectId) {
        // All actions except Shutdown are allowed. The call is made on the argument, so passing
        // null throws NullPointerException.
        return !eventObjectId.equals(FlexActions.Shutdown.getObjectId());
    }

}
