/*
 * Supplies the metadata for the ShutdownStarting event taken from ShutdownEvents: its object id,
 * name and description formatters built from the same key, the "Shutdown" group and the HTML id,
 * plus a rule on which flex actions it accepts.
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
 * Descriptor for the ShutdownStarting event, filed under the "Shutdown" group.
 */
public class ShutdownStartingDescriptor implements IFlexEventDescriptor {

    @Override
    public ObjectId getObjectId() {
        return ShutdownEvents.ShutdownStarting.getObjectId();
    }

    @Override
    public IFormatter getNameFormatter() {
        return new EventNameFormatter("ShutdownStarting");
    }

    @Override
    public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("ShutdownStarting");
    }

    @Override
    public String getGroup() {
        return "Shutdown";
    }

    @Override
    public String getHTMLId() {
        return "ShutdownStarting";
    }

    @Override
    public boolean isFlexEventActionAllowed(ObjectId eventObjectId) {
        // Returns false only for the Shutdown flex action's id; eventObjectId must not be null,
        // since equals is called on it.
        return !eventObjectId.equals(FlexActions.Shutdown.getObjectId());
    }

}
