/*
 * Supplies fixed metadata for the second temperature probe's in-range event: its object id,
 * formatters sharing the key "TempInRangeProbe2", the "Environment" group and a matching HTML id.
 * Nothing is cached between calls, and every formatter request builds a fresh instance.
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
 * Descriptor for the TempInRangeProbe2 event, listed under the "Environment" group.
 */
public class TempInRangeProbe2Descriptor implements IFlexEventDescriptor {

    @Override
    public ObjectId getObjectId() {
        return EnvironmentalEvents.TempInRangeProbe2.getObjectId();
    }

    @Override
    public IFormatter getNameFormatter() {
        return new EventNameFormatter("TempInRangeProbe2");
    }

    @Override
    public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("TempInRangeProbe2");
    }

    @Override
    public String getGroup() {
        return "Environment";
    }

    @Override
    public String getHTMLId() {
        return "TempInRangeProbe2";
    }

    @Override
    public boolean isFlexEventActionAllowed(ObjectId eventObjectId) {
        // Shutdown is the one action rejected. A null argument fails with NullPointerException,
        // because the comparison starts from it.
        return !eventObjectId.equals(FlexActions.Shutdown.getObjectId());
    }
}
