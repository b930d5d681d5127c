/*
 * Supplies fixed metadata for the battery disconnected flex event: its ObjectId, two formatters
 * built on the same key, the group "Battery", an HTML id and an action filter that accepts every
 * action. The class holds no fields, so repeated or reordered calls always give equal results.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Describes the battery disconnected event, with the name and HTML id "BatteryDisconnected" and
 * the group "Battery".
 */
public class BatteryDisconnectedDescriptor implements IFlexEventDescriptor
{
    public BatteryDisconnectedDescriptor()
    {
        super();
    }

    public ObjectId getObjectId()
    {
        // Identity comes only from the Battery.BatteryDisconnected constant, not from the strings
        // below.
        return Battery.BatteryDisconnected.getObjectId();
    }

    public IFormatter getNameFormatter()
    {
        return new EventNameFormatter("BatteryDisconnected");
    }

    public IFormatter getDescriptionFormatter()
    {
        // A fresh formatter is created on each call; its key matches the one passed to the name
        // formatter.
        return new EventDescriptionFormatter("BatteryDisconnected");
    }

    public String getGroup()
    {
        return "Battery";
    }

    public String getHTMLId()
    {
        return "BatteryDisconnected";
    }

    /**
     * Every action is allowed here, including Shutdown.
     */
    public boolean isFlexEventActionAllowed(ObjectId action)
    {
        // The argument is never read, so even a null action returns true and no FlexActions lookup
        // takes place.
        return true;
    }
}
