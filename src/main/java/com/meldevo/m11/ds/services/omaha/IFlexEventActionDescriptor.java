package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;

/**
 * 
 * Interface for descriptors to OMaha Flex Event actions.
 * 
 */

public interface IFlexEventActionDescriptor {
    /** 
     * 
     * Get the name of the action represented by this descriptor.
     * 
     * @return A formatter that generates the name of the corresponding Flex Event action.
     * 
     */
    public IFormatter getNameFormatter();

    /** 
     * 
     * Get the Object ID of the action represented by this descriptor.
     * 
     * @return The corresponding Object ID.
     * 
     */
    public ObjectId getObjectId();

    /** 
     * 
     * Get the class name of the action represented by this descriptor.
     * 
     * @return A String containing the the corresponding class name.
     * 
     */
    public String getActionClassname();
}
