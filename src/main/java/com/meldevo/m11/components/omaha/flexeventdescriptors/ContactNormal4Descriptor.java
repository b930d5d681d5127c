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
 *  @purpose: Contains the event name and event description of ContactNormal4.
 * 
 * Classes: <code>ContactNormal4Descriptor</code>.
 */

public class ContactNormal4Descriptor implements IFlexEventDescriptor {
    /**
     * Returns the object id of the event.
     * 
     * @return Flexible event id.
     */
    public ObjectId getObjectId() {
        // The returned id comes from the EnvironmentalEvents entry for ContactNormal4, so this
        // descriptor and that event always report the same id.
        return EnvironmentalEvents.ContactNormal4.getObjectId();
    }
    
    /**
     *  Returns the event name formatter.
     *  
     *  @return IFormatter. Formatter to get the event name.
     */
    public IFormatter getNameFormatter() {
        // The key passed here is the same text as FlexEventNames.kContactNormal4, but it is
        // written as a literal, so renaming that constant does not change this key.
        return new EventNameFormatter("ContactNormal4");
    }
    
    /**
     *  Returns the event description formatter.
     *  
     *  @return IFormatter. Formatter to get the event description.
     */
    public IFormatter getDescriptionFormatter() {
        // A new formatter is built on every call, so callers get a separate instance each time;
        // the key matches the class name.
        return new EventDescriptionFormatter("ContactNormal4");
    }
    
    /**
     *  Returns the group name.
     *  
     *  @return group name string
     */
    public String getGroup() {
        // Events that return the same group string are listed together, so this text has to match
        // the other Environment descriptors exactly.
        return "Environment";
    }
    
    /**
     *  Returns the html resource id.
     *  
     *  @return ResourceId.
     */
    public String getHTMLId() {
        // The HTML id is taken from the shared constant table, not from a literal like the
        // formatter keys above.
        return FlexEventHtmlIds.kContactNormal4;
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
