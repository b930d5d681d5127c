package com.meldevo.m11.components.omaha.flexeventdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.FlexEventHtmlIds;
import com.meldevo.m11.components.omaha.formatters.EventDescriptionFormatter;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

/*
 *  @purpose: Contains the event name and event description of FaultBypassEnabled.
 * 
 * Classes: <code>FaultBypassEnabledDescriptor</code>.
 */

public class FaultBypassEnabledDescriptor implements IFlexEventDescriptor {
    /**
     * Returns the object id of the event.
     * 
     * @return Flexible event id.
     */
    public ObjectId getObjectId() {
        // The id comes from the Bypass power-source events, not from EnvironmentalEvents like the
        // other descriptors here.
        return Bypass.FaultBypassEnabled.getObjectId();
    }
    
    /**
     *  Returns the event name formatter.
     *  
     *  @return IFormatter. Formatter to get the event name.
     */
    public IFormatter getNameFormatter() {
        // The literal key equals FlexEventNames.kFaultBypassEnabled, but it does not refer to that
        // constant.
        return new EventNameFormatter("FaultBypassEnabled");
    }
    
    /**
     *  Returns the event description formatter.
     *  
     *  @return IFormatter. Formatter to get the event description.
     */
    public IFormatter getDescriptionFormatter() {
        // The description formatter uses the same key as the name formatter, and a new one is
        // built on every call.
        return new EventDescriptionFormatter("FaultBypassEnabled");
    }
    
    /**
     *  Returns the group name.
     *  
     *  @return group name string
     */
    public String getGroup() {
        // "Bypass" puts this event in a different group from the Environment descriptors.
        return "Bypass";
    }
    
    /**
     *  Returns the html resource id.
     *  
     *  @return ResourceId.
     */
    public String getHTMLId() {
        // The HTML id comes from the shared table, and that entry's text is the same as the
        // formatter key.
        return FlexEventHtmlIds.kFaultBypassEnabled;
    }
    
    /**
     *  To check whether the event is allowed for configuring actions.
     *  
     *  @param Object id. Event object id.
     *  @return bool. True if the event is enabled for configuring actions, 
     *                false otherwise.
     */
    public boolean isFlexEventActionAllowed(ObjectId id) {
        // Every action is allowed, Shutdown included, and id is never read.
        return true;
    }
}
