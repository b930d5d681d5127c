/*
 * Describes the Fan.FanFailure event under the "Fan" group, pairing its object id with name and
 * description formatters keyed by "FanFailure" and using that same string as its HTML id. Unlike
 * FanNormalDescriptor, it allows every flex action.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Fan;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class FanFailureDescriptor implements IFlexEventDescriptor
{
    public FanFailureDescriptor()
    {
        super();
    }

    public ObjectId getObjectId()
    {
        return Fan.FanFailure.getObjectId();
    }

    public IFormatter getNameFormatter()
    {
        return new EventNameFormatter("FanFailure");
    }

    public IFormatter getDescriptionFormatter()
    {
        return new EventDescriptionFormatter("FanFailure");
    }

    public String getGroup()
    {
        return "Fan";
    }

    public String getHTMLId()
    {
        return "FanFailure";
    }

    /**
     * Returns true without reading the argument, so shutdown and even a null action are accepted.
     */
    public boolean isFlexEventActionAllowed(ObjectId action)
    {
        return true;
    }
}
