/*
 * Supplies fixed metadata for the battery replacement warning: its ObjectId from the Battery
 * constants, name and description formatters, a group, an HTML id and an action filter. The class
 * has no fields; each method returns a constant or builds a new formatter, so call order does not
 * matter.
 */
package com.meldevo.m11.components.Omaha.FlexEventDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/**
 * Describes the BatteryNeedsReplacing event, and its formatter key and HTML id are spelled
 * "BatteryNeedsReplacement".
 */
public class BatteryNeedsReplacmentDescriptor implements IFlexEventDescriptor
{
    public BatteryNeedsReplacmentDescriptor()
    {
        super();
    }

    public ObjectId getObjectId()
    {
        // Identity comes from the BatteryNeedsReplacing constant alone; the string keys used below
        // play no part in it.
        return Battery.BatteryNeedsReplacing.getObjectId();
    }

    public IFormatter getNameFormatter()
    {
        // The same key is passed to the description formatter and returned as the HTML id, so all
        // three stay in step only if edited together.
        return new EventNameFormatter("BatteryNeedsReplacement");
    }

    public IFormatter getDescriptionFormatter()
    {
        return new EventDescriptionFormatter("BatteryNeedsReplacement");
    }

    public String getGroup()
    {
        return "Battery";
    }

    public String getHTMLId()
    {
        return "BatteryNeedsReplacement";
    }

    /**
     * Every action is allowed here, including Shutdown.
     */
    public boolean isFlexEventActionAllowed(ObjectId action)
    {
        // The action is not inspected, so any value, null included, is accepted.
        return true;
    }
}
