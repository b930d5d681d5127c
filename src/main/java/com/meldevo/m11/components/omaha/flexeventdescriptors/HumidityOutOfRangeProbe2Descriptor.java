package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.FlexEventHtmlIds;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/*
 *  @purpose: Contains the event name and event description of HumidityOutOfRangeProbe2.
 * 
 * Classes: <code>HumidityOutOfRangeProbe2Descriptor</code>.
 */

public class HumidityOutOfRangeProbe2Descriptor implements IFlexEventDescriptor {
    /**
     * Returns the object id of the event.
     * 
     * @return Flexible event id.
     */
    public ObjectId getObjectId() {
        // The id is the probe 2 out-of-range event.
        return EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId();
    }
    
    /**
     *  Returns the event name formatter.
     *  
     *  @return IFormatter. Formatter to get the event name.
     */
    public IFormatter getNameFormatter() {
        // The key ends in 2, the same as FlexEventNames.kHumidityOutOfRangeProbe2.
        return new EventNameFormatter("HumidityOutOfRangeProbe2");
    }
    
    /**
     *  Returns the event description formatter.
     *  
     *  @return IFormatter. Formatter to get the event description.
     */
    public IFormatter getDescriptionFormatter() {
        // The description key must keep the same text as the name key.
        return new EventDescriptionFormatter("HumidityOutOfRangeProbe2");
    }
    
    /**
     *  Returns the group name.
     *  
     *  @return group name string
     */
    public String getGroup() {
        // Listed in the Environment group next to the other probe descriptors.
        return "Environment";
    }
    
    /**
     *  Returns the html resource id.
     *  
     *  @return ResourceId.
     */
    public String getHTMLId() {
        // Uses the probe 2 HTML constant from the shared table.
        return FlexEventHtmlIds.kHumidityOutOfRangeProbe2;
    }
    
    /**
     *  To check whether the event is allowed for configuring actions.
     *  
     *  @param Object id. Event object id.
     *  @return bool. True if the event is enabled for configuring actions, 
     *                false otherwise.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) {
        // Every action is allowed, including Shutdown, whatever id is passed.
        return true;
    }
}
