/*
 * Answers descriptor queries for one power flex event with constants: the event's object id, name
 * and description formatters that share one key string, a group label and an HTML id. No state is
 * held, and each formatter getter returns a new instance.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for the SinglePowerRestored event, listed under the "MultipleEvent" group.
 */
public class SinglePowerRestoredDescriptor implements IFlexEventDescriptor {

    @Override
    public ObjectId getObjectId() {
        return MultipleEvent.SinglePowerRestored.getObjectId();
    }

    @Override
    public IFormatter getNameFormatter() {
        return new EventNameFormatter("SinglePowerRestored");
    }

    @Override
    public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("SinglePowerRestored");
    }

    @Override
    public String getGroup() {
        return "MultipleEvent";
    }

    @Override
    public String getHTMLId() {
        return "SinglePowerRestored";
    }

    @Override
    public boolean isFlexEventActionAllowed(ObjectId eventObjectId) {
        // Every action except Shutdown is allowed. equals is called on the argument, so a null oid
        // throws NullPointerException.
        return !eventObjectId.equals(FlexActions.Shutdown.getObjectId());
    }

}
