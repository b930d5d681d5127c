package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.FlexEventHtmlIds;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/*
 *  @purpose: Contains the event name and event description of EnvironmentCommunicationLost.
 * 
 * Classes: <code>EnvironmentCommunicationLostDescriptor</code>.
 */

public class EnvironmentCommunicationLostDescriptor implements
	IFlexEventDescriptor {
    /**
     * Returns the object id of the event.
     * 
     * @return Flexible event id.
     */
    public ObjectId getObjectId() {
        // The id comes from the EnvironmentalEvents entry for communication lost, which is a
        // different entry from communication established.
        return EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId();
    }
    
    /**
     *  Returns the event name formatter.
     *  
     *  @return IFormatter. Formatter to get the event name.
     */
    public IFormatter getNameFormatter() {
        // The name formatter key is the literal event name, with the same text as
        // FlexEventNames.kEnvironmentCommunicationLost.
        return new EventNameFormatter("EnvironmentCommunicationLost");
    }
    
    /**
     *  Returns the event description formatter.
     *  
     *  @return IFormatter. Formatter to get the event description.
     */
    public IFormatter getDescriptionFormatter() {
        // The description formatter uses the same key as the name formatter, and a new instance is
        // built on each call.
        return new EventDescriptionFormatter("EnvironmentCommunicationLost");
    }
    
    /**
     *  Returns the group name.
     *  
     *  @return group name string
     */
    public String getGroup() {
        // Returns the same group text as the other environmental descriptors, so they appear
        // together.
        return "Environment";
    }
    
    /**
     *  Returns the html resource id.
     *  
     *  @return ResourceId.
     */
    public String getHTMLId() {
        // Unlike the formatter keys, the HTML id comes from the shared constants table.
        return FlexEventHtmlIds.kEnvironmentCommunicationLost;
    }
    
    /**
     *  To check whether the event is allowed for configuring actions.
     *  
     *  @param Object id. Event object id.
     *  @return bool. True if the event is enabled for configuring actions, 
     *                false otherwise.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) {
        // Every action is allowed here, Shutdown included, and id is never read, so even a null id
        // returns true.
        return true;
    }
}
