/*
 * Supplies fixed metadata for the battery removed flex event: its ObjectId, name and description
 * formatters, the group "Battery", an HTML id and an action filter that admits every action. There
 * are no fields, so every method returns the same value or an equivalent new formatter on each
 * call.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Describes the battery removed event, with the name and HTML id "BatteryRemoved" and the group
 * "Battery".
 */
public class BatteryRemovedDescriptor implements IFlexEventDescriptor
{
    public BatteryRemovedDescriptor()
    {
        super();
    }

    public ObjectId getObjectId()
    {
        // Identity is taken from the Battery.BatteryRemoved constant.
        return Battery.BatteryRemoved.getObjectId();
    }

    public IFormatter getNameFormatter()
    {
        // A new formatter is built per call, keyed by the string also returned as the HTML id.
        return new EventNameFormatter("BatteryRemoved");
    }

    public IFormatter getDescriptionFormatter()
    {
        return new EventDescriptionFormatter("BatteryRemoved");
    }

    public String getGroup()
    {
        return "Battery";
    }

    public String getHTMLId()
    {
        return "BatteryRemoved";
    }

    /**
     * Every action is allowed here, including Shutdown.
     */
    public boolean isFlexEventActionAllowed(ObjectId action)
    {
        // The parameter is ignored, so a null action also returns true.
        return true;
    }
}
