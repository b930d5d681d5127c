package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.FlexEventHtmlIds;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/*
 *  @purpose: Contains the event name and event description of HumidityOutOfRangeProbe1.
 * 
 * Classes: <code>HumidityOutOfRangeProbe1Descriptor</code>.
 */

public class HumidityOutOfRangeProbe1Descriptor implements IFlexEventDescriptor {
    /**
     * Returns the object id of the event.
     * 
     * @return Flexible event id.
     */
    public ObjectId getObjectId() {
        // The id is the probe 1 out-of-range event, the counterpart of HumidityInRangeProbe1.
        return EnvironmentalEvents.HumidityOutOfRangeProbe1.getObjectId();
    }
    
    /**
     *  Returns the event name formatter.
     *  
     *  @return IFormatter. Formatter to get the event name.
     */
    public IFormatter getNameFormatter() {
        // The literal key has the same text as FlexEventNames.kHumidityOutOfRangeProbe1.
        return new EventNameFormatter("HumidityOutOfRangeProbe1");
    }
    
    /**
     *  Returns the event description formatter.
     *  
     *  @return IFormatter. Formatter to get the event description.
     */
    public IFormatter getDescriptionFormatter() {
        // A new description formatter is built on each call from the same key.
        return new EventDescriptionFormatter("HumidityOutOfRangeProbe1");
    }
    
    /**
     *  Returns the group name.
     *  
     *  @return group name string
     */
    public String getGroup() {
        // Environment group, shared with the in-range descriptors.
        return "Environment";
    }
    
    /**
     *  Returns the html resource id.
     *  
     *  @return ResourceId.
     */
    public String getHTMLId() {
        // Taken from the HTML id table, not typed in as a literal.
        return FlexEventHtmlIds.kHumidityOutOfRangeProbe1;
    }
    
    /**
     *  To check whether the event is allowed for configuring actions.
     *  
     *  @param Object id. Event object id.
     *  @return bool. True if the event is enabled for configuring actions, 
     *                false otherwise.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) {
        // All actions are allowed, including Shutdown, unlike the in-range descriptors, and id is
        // never read.
        return true;
    }
}
