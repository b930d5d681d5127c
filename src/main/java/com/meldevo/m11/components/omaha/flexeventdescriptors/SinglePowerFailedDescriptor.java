/*
 * Supplies the fixed metadata for one flex event: its object id, name and description formatters
 * keyed by the same string, a group label and an HTML id. Each formatter getter builds a new
 * formatter on every call, and the class holds no state.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for the SinglePowerFailed event from MultipleEvent, listed under the "MultipleEvent"
 * group.
 */
public class SinglePowerFailedDescriptor implements IFlexEventDescriptor {

    @Override
    public ObjectId getObjectId() {
        return MultipleEvent.SinglePowerFailed.getObjectId();
    }

    @Override
    public IFormatter getNameFormatter() {
        return new EventNameFormatter("SinglePowerFailed");
    }

    @Override
    public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("SinglePowerFailed");
    }

    @Override
    public String getGroup() {
        return "MultipleEvent";
    }

    @Override
    public String getHTMLId() {
        return "SinglePowerFailed";
    }

    @Override
    public boolean isFlexEventActionAllowed(ObjectId eventObjectId) {
        // No action is excluded, so Shutdown is allowed too. The argument is never read, so null
        // also returns true.
        return true;
    }

}
