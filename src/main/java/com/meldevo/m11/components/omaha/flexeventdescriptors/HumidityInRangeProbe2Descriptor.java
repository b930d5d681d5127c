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
 *  @purpose: Contains the event name and event description of HumidityInRangeProbe2.
 * 
 * Classes: <code>HumidityInRangeProbe2Descriptor</code>.
 */

public class HumidityInRangeProbe2Descriptor implements IFlexEventDescriptor {
    /**
     * Returns the object id of the event.
     * 
     * @return Flexible event id.
     */
    public ObjectId getObjectId() {
        // This is the probe 2 entry; the probe 1 descriptor uses HumidityInRangeProbe1.
        return EnvironmentalEvents.HumidityInRangeProbe2.getObjectId();
    }
    
    /**
     *  Returns the event name formatter.
     *  
     *  @return IFormatter. Formatter to get the event name.
     */
    public IFormatter getNameFormatter() {
        // The key ends in 2. Copying from the probe 1 descriptor needs this suffix changed in both
        // formatter keys.
        return new EventNameFormatter("HumidityInRangeProbe2");
    }
    
    /**
     *  Returns the event description formatter.
     *  
     *  @return IFormatter. Formatter to get the event description.
     */
    public IFormatter getDescriptionFormatter() {
        // The description key must stay the same text as the name key above.
        return new EventDescriptionFormatter("HumidityInRangeProbe2");
    }
    
    /**
     *  Returns the group name.
     *  
     *  @return group name string
     */
    public String getGroup() {
        // Same group as the probe 1 descriptor, so both probes are listed together.
        return "Environment";
    }
    
    /**
     *  Returns the html resource id.
     *  
     *  @return ResourceId.
     */
    public String getHTMLId() {
        // Refers to the probe 2 HTML constant, which has the same text as the formatter keys.
        return FlexEventHtmlIds.kHumidityInRangeProbe2;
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
