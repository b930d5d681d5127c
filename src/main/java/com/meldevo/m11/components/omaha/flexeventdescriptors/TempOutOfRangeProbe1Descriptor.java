/*
 * Gives constant metadata for one environment flex event: its object id, name and description
 * formatters on a shared key, a group label and an HTML id. The class has no fields, so instances
 * are interchangeable, and the formatter getters return a new object each time.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Descriptor for the TempOutOfRangeProbe1 event, listed under the "Environment" group.
 */
public class TempOutOfRangeProbe1Descriptor implements IFlexEventDescriptor {

    @Override
    public ObjectId getObjectId() {
        return EnvironmentalEvents.TempOutOfRangeProbe1.getObjectId();
    }

    @Override
    public IFormatter getNameFormatter() {
        return new EventNameFormatter("TempOutOfRangeProbe1");
    }

    @Override
    public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("TempOutOfRangeProbe1");
    }

    @Override
    public String getGroup() {
        return "Environment";
    }

    @Override
    public String getHTMLId() {
        return "TempOutOfRangeProbe1";
    }

    @Override
    public boolean isFlexEventActionAllowed(ObjectId eventObjectId) {
        // Returns true for every argument, including Shutdown and null, because the argument is
        // never examined.
        return true;
    }
}
