package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.IFormatter;

/**
 * 
 * Interface for descriptors of OMaha Flex Event groups.
 * 
 */

public interface IFlexEventGroupDescriptor {
    
    /**
     * 
     * Get a localizable formatter with the group name.
     * 
     * @return A locilazable object formatter that generates the name of a Flex Event group.
     * 
     */
    public IFormatter getNameFormatter();
    
    /** 
     * 
     * Get the group identifier for this Flex Event group Id.
     * 
     * @return The String containing the Object ID of a Flex Event group.
     * 
     */
    public String getGroupId();
}
