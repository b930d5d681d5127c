/*
 * Answers descriptor queries for one environment flex event with constants: the enum's object id,
 * both formatters built on the key "TempInRangeProbe1", the group label and the HTML id. The class
 * is stateless, and each formatter call allocates a new object.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for the TempInRangeProbe1 event, listed under the "Environment" group.
 */
public class TempInRangeProbe1Descriptor implements IFlexEventDescriptor {

    @Override
    public ObjectId getObjectId() {
        return EnvironmentalEvents.TempInRangeProbe1.getObjectId();
    }

    @Override
    public IFormatter getNameFormatter() {
        return new EventNameFormatter("TempInRangeProbe1");
    }

    @Override
    public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("TempInRangeProbe1");
    }

    @Override
    public String getGroup() {
        return "Environment";
    }

    @Override
    public String getHTMLId() {
        return "TempInRangeProbe1";
    }

    @Override
    public boolean isFlexEventActionAllowed(ObjectId eventObjectId) {
        // Only the Shutdown action is refused. A null oid throws NullPointerException, because
        // equals is invoked on it.
        return !eventObjectId.equals(FlexActions.Shutdown.getObjectId());
    }
}
