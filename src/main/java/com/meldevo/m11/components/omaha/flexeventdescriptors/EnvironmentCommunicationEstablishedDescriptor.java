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
 *  @purpose: Contains the event name and event description of EnvironmentCommunicationEstablished.
 * 
 * Classes: <code>EnvironmentCommunicationEstablishedDescriptor</code>.
 */

public class EnvironmentCommunicationEstablishedDescriptor implements
	IFlexEventDescriptor {
    /**
     * Returns the object id of the event.
     * 
     * @return Flexible event id.
     */
    public ObjectId getObjectId() {
        // The id is read from the EnvironmentalEvents entry every time, so it follows that entry
        // if it changes.
        return EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId();
    }
    
    /**
     *  Returns the event name formatter.
     *  
     *  @return IFormatter. Formatter to get the event name.
     */
    public IFormatter getNameFormatter() {
        // The key string equals the event name in FlexEventNames, but it is typed out here, so the
        // two must be kept in step by hand.
        return new EventNameFormatter("EnvironmentCommunicationEstablished");
    }
    
    /**
     *  Returns the event description formatter.
     *  
     *  @return IFormatter. Formatter to get the event description.
     */
    public IFormatter getDescriptionFormatter() {
        // Each call returns a new description formatter built from the same key as the name
        // formatter.
        return new EventDescriptionFormatter("EnvironmentCommunicationEstablished");
    }
    
    /**
     *  Returns the group name.
     *  
     *  @return group name string
     */
    public String getGroup() {
        // This group text puts the event next to the probe and contact events, which return the
        // same "Environment" string.
        return "Environment";
    }
    
    /**
     *  Returns the html resource id.
     *  
     *  @return ResourceId.
     */
    public String getHTMLId() {
        // The HTML id constant has the same text as the formatter keys, so the page resource and
        // the messages share one name.
        return FlexEventHtmlIds.kEnvironmentCommunicationEstablished;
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
