/*
 * Describes the Fan.FanNormal event, pairing its object id with name and description formatters
 * keyed by "FanNormal" and reusing that string as its HTML id. It shares the "Fan" group with
 * FanFailureDescriptor but, like AccountLockOutDescriptor, refuses the shutdown action.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.Fan;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

public class FanNormalDescriptor implements IFlexEventDescriptor
{
    public FanNormalDescriptor()
    {
        super();
    }

    public ObjectId getObjectId()
    {
        return Fan.FanNormal.getObjectId();
    }

    public IFormatter getNameFormatter()
    {
        return new EventNameFormatter("FanNormal");
    }

    public IFormatter getDescriptionFormatter()
    {
        return new EventDescriptionFormatter("FanNormal");
    }

    public String getGroup()
    {
        return "Fan";
    }

    public String getHTMLId()
    {
        return "FanNormal";
    }

    /**
     * Only an action equal to the shutdown id is refused; a null action throws
     * NullPointerException.
     */
    public boolean isFlexEventActionAllowed(ObjectId action)
    {
        return !action.equals(FlexActions.Shutdown.getObjectId());
    }
}
