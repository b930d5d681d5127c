package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.FlexEventHtmlIds;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/*
 *  @purpose: Contains the event name and event description of HumidityInRangeProbe1.
 * 
 * Classes: <code>HumidityInRangeProbe1Descriptor</code>.
 */

public class HumidityInRangeProbe1Descriptor implements IFlexEventDescriptor {
    /**
     * Returns the object id of the event.
     * 
     * @return Flexible event id.
     */
    public ObjectId getObjectId() {
        // The id comes from the EnvironmentalEvents entry for humidity in range on probe 1.
        return EnvironmentalEvents.HumidityInRangeProbe1.getObjectId();
    }
    
    /**
     *  Returns the event name formatter.
     *  
     *  @return IFormatter. Formatter to get the event name.
     */
    public IFormatter getNameFormatter() {
        // The literal key has the same text as FlexEventNames.kHumidityInRangeProbe1, and the
        // trailing 1 selects the probe.
        return new EventNameFormatter("HumidityInRangeProbe1");
    }
    
    /**
     *  Returns the event description formatter.
     *  
     *  @return IFormatter. Formatter to get the event description.
     */
    public IFormatter getDescriptionFormatter() {
        // A new description formatter is built from the same key on every call.
        return new EventDescriptionFormatter("HumidityInRangeProbe1");
    }
    
    /**
     *  Returns the group name.
     *  
     *  @return group name string
     */
    public String getGroup() {
        // Grouped under Environment together with the other probe events.
        return "Environment";
    }
    
    /**
     *  Returns the html resource id.
     *  
     *  @return ResourceId.
     */
    public String getHTMLId() {
        // The HTML id comes from the shared table, and its text is the same as the formatter key.
        return FlexEventHtmlIds.kHumidityInRangeProbe1;
    }
    
    /**
     *  To check whether the event is allowed for configuring actions.
     *  
     *  @param Object id. Event object id.
     *  @return bool. True if the event is enabled for configuring actions, 
     *                false otherwise.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) {
        // Shutdown will not allowed for configuring. Other actions will allowed
        return !id.equals(FlexActions.Shutdown.getObjectId());
    }
}
