/*
 * Describes the RunTimeRemaining flex event: its object id, name and description formatters keyed
 * by one string, a "Shutdown" group, an HTML id, and its threshold parameter ids. It holds no
 * state, so calls need no order.
 */
package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.services.RuntimeVerificationGroup;
import com.meldevo.m11.ds.services.omaha.IFlexParamEventDescriptor;

public class RunTimeRemainingDescriptor implements IFlexParamEventDescriptor {

    @Override
    public ObjectId getObjectId() {
        return RuntimeVerifierEvents.RunTimeRemaining.getObjectId();
    }

    @Override
    public IFormatter getNameFormatter() {
        // Each call builds a new formatter, so callers never share an instance.
        return new EventNameFormatter("RunTimeRemaining");
    }

    @Override
    public IFormatter getDescriptionFormatter() {
        return new EventDescriptionFormatter("RunTimeRemaining");
    }

    @Override
    public String getGroup() {
        return "Shutdown";
    }

    @Override
    public String getHTMLId() {
        return "RunTimeRemaining";
    }

    /**
     * Allows flex actions for any event id, null included, because the argument is never read.
     */
    @Override
    public boolean isFlexEventActionAllowed(ObjectId eventObjectId) {
        return true;
    }

    @Override
    public ObjectId getParamObjectId() {
        return RuntimeVerificationGroup.RuntimeRemainingThreshold.getObjectId();
    }

    /**
     * Gives the cmd-file threshold, a separate parameter from the one getParamObjectId returns.
     */
    public ObjectId getCmdFileThresholdParamObjectId() {
        return RuntimeVerificationGroup.RuntimeRemainingCmdFileThreshold.getObjectId();
    }

    @Override
    public IFormatter getParamFormatter() {
        // Uses the "RunTimeRemainingThreshold" key, not the event's own "RunTimeRemaining" key.
        return new EventDescriptionFormatter("RunTimeRemainingThreshold");
    }
}
