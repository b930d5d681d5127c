package com.meldevo.m11.arch.component;

/**
 * This class represents the ID of component.
 */
public class ComponentID
{
    /**
     * Constructs a component ID with the given textual representation.
     *
     * @param aId The component ID represented as an text string.
     */
    public ComponentID(String aId)
    {
        theID = aId;
    }

    /**
     * Returns the textual representation of this component ID.
     */
    public String
    getID()
    {
        return theID;
    }

    /**
     * Returns whether this ID is equal to the ID passed in
     *
     * @param aId The ID to test for equality.
     */
    public boolean
    isEqual(ComponentID aId)
    {
        // Compares the textual IDs; a null argument or a null stored ID throws.
        if (aId.getID().equals(theID))
        {
            return true;
        }

        return false;
    }

    private String theID = null;
}
