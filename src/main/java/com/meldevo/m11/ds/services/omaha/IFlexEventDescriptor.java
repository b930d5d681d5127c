package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;

/**
 * 
 * Interface for descriptors of OMaha Flex Events.
 * 
 */

public interface IFlexEventDescriptor {
    
    /**
     * 
     * Get the Object ID associated with this descriptor.
     * 
     * @return The Object ID of the corresponding Object Id for this descriptor.
     * 
     */
    public ObjectId getObjectId();
    
    /** 
     * 
     * Get the name of the Flex Event.
     * 
     * @return A formatter that generates the name of the corresponding Flex Event.
     * 
     */
    public IFormatter getNameFormatter();
    
    /** 
     * 
     * Get a textual description of the Flex Event.
     * 
     * @return A formatter that generates the description for the corresponding Flex Event.
     * 
     */
    public IFormatter getDescriptionFormatter();
    
    /**
     * 
     * Get the (String) Object ID of the group this Flex Event belongs to.
     * 
     * @return The Object ID of the group that corresponding Flex Event belongs to (optional)
     * 
     */
    public String getGroup();
    
    /**
     * 
     * Get the Id used by the OMaha HTML UI to reference this Flex Event.
     * 
     * @return A String containing the name of the element that represent this Flex Event 
     * in the HTML Document.
     * 
     */
    public String getHTMLId();

    /**
     * 
     * Check if the Action with given Object ID is allowed for this Flex Event.
     * 
     * @param anActionId The Object ID of the action to check.
     * 
     * @return A boolean value indicating if the specified action is allowed for this Flex Event.
     * 
     */
    public boolean isFlexEventActionAllowed(ObjectId anActionId);
}
