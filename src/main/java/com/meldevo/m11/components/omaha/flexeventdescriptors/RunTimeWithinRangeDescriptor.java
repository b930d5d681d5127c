/*
 * Describes the RunTimeWithinRange event to callers of IFlexEventDescriptor: its object id, name
 * and description formatters built from one key, its "Shutdown" group, its HTML id and which flex
 * actions may be attached to it.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for the RunTimeWithinRange event in the "Shutdown" group.
 */
public class RunTimeWithinRangeDescriptor implements IFlexEventDescriptor {

    @Override
    public ObjectId getObjectId() {
        return RuntimeVerifierEvents.RunTimeWithinRange.getObjectId();
    }

    @Override
    public IFormatter getNameFormatter() {
        return new EventNameFormatter("RunTimeWithinRange");
    }

    @Override
    public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("RunTimeWithinRange");
    }

    @Override
    public String getGroup() {
        return "Shutdown";
    }

    @Override
    public String getHTMLId() {
        return "RunTimeWithinRange";
    }

    @Override
    public boolean isFlexEventActionAllowed(ObjectId eventObjectId) {
        // Any action is allowed except the Shutdown flex action, matched by ObjectId equality; a
        // null argument would throw NullPointerException because equals is invoked on it.
        return !eventObjectId.equals(FlexActions.Shutdown.getObjectId());
    }

}
