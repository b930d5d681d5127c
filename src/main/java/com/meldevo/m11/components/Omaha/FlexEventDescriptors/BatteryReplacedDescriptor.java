/*
 * Supplies fixed metadata for the battery replaced flex event: its ObjectId, name and description
 * formatters built on one key, the group "Battery", an HTML id and a filter that rejects one flex
 * action. No fields are held, so the methods are independent and can run in any order.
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
 * Describes the battery replaced event, with the name and HTML id "BatteryReplaced" and the group
 * "Battery".
 */
public class BatteryReplacedDescriptor implements IFlexEventDescriptor
{
    public BatteryReplacedDescriptor()
    {
        super();
    }

    public ObjectId getObjectId()
    {
        // The descriptor's id is read from the Battery.BatteryReplaced constant on each call.
        return Battery.BatteryReplaced.getObjectId();
    }

    public IFormatter getNameFormatter()
    {
        return new EventNameFormatter("BatteryReplaced");
    }

    public IFormatter getDescriptionFormatter()
    {
        // Returns a new formatter each time, using the same key as the name formatter and the HTML
        // id.
        return new EventDescriptionFormatter("BatteryReplaced");
    }

    public String getGroup()
    {
        return "Battery";
    }

    public String getHTMLId()
    {
        return "BatteryReplaced";
    }

    /**
     * Every action is allowed except the Shutdown flex action.
     */
    public boolean isFlexEventActionAllowed(ObjectId action)
    {
        // The Shutdown id is looked up on every call and compared with action.equals; a null
        // action throws NullPointerException, and Shutdown's own id returns false.
        return !action.equals(FlexActions.Shutdown.getObjectId());
    }
}
