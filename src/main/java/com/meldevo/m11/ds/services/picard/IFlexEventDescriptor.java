package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

import java.util.Locale;

/**
 * An interface class for Flex Event Descriptor objects. 
 */

public interface IFlexEventDescriptor {

    /** 
     * Get the flex events objectId
     * 
     * @return the flex events objectId
     */
    public ObjectId getObjectId();
    
    /**
     * Get the flex events category descriptor
     * 
     * @return the flex events category descriptor
     */
    public ICategoryDescriptor getCategory();
    
    /**
     * Get the flex events name
     * 
     * @return the flex events name
     */
    public String getName(Locale aLocale);
    
    /**
     * Get the flex events description
     * 
     * @return the flex events description
     */
    public String getDescription(Locale aLocale);

    /**
     * Get the flex events category name
     * @param aLocale The locale for this category.
     * @return the flex events category name
     */
    public String getCategory(Locale aLocale);

    /**
     * Get whether the requested action is supported by the flex event.
     * @param actionDescriptorId The requested action's object id.
     * @return  true if this flex event supports the given action. false otherwise.
     */
    public boolean isFlexEventActionAllowed(ObjectId actionDescriptorId);

}
