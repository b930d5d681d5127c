/*
 * Supplies fixed metadata for the battery added flex event through the IFlexEventDescriptor
 * methods: its ObjectId, name and description formatters built from one key, a group, an HTML id
 * and an action filter. The class has no fields, so its methods share no state and may be called
 * in any order.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Describes the battery added event, with the name and HTML id "BatteryAdded" and the group
 * "Battery".
 */
public class BatteryAddedDescriptor implements IFlexEventDescriptor
{
    public BatteryAddedDescriptor()
    {
        super();
    }

    public ObjectId getObjectId()
    {
        // The descriptor's identity is whatever ObjectId the Battery.BatteryAdded constant
        // reports.
        return Battery.BatteryAdded.getObjectId();
    }

    public IFormatter getNameFormatter()
    {
        // A new formatter is built on every call, and its key is the same string the HTML id below
        // returns.
        return new EventNameFormatter("BatteryAdded");
    }

    public IFormatter getDescriptionFormatter()
    {
        return new EventDescriptionFormatter("BatteryAdded");
    }

    public String getGroup()
    {
        return "Battery";
    }

    public String getHTMLId()
    {
        return "BatteryAdded";
    }

    /**
     * Every action is allowed except the Shutdown flex action.
     */
    public boolean isFlexEventActionAllowed(ObjectId action)
    {
        // The comparison runs action.equals, so a null action throws NullPointerException; passing
        // FlexActions.Shutdown.getObjectId() returns false.
        return !action.equals(FlexActions.Shutdown.getObjectId());
    }
}
