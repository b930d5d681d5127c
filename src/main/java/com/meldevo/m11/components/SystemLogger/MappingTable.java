package com.meldevo.m11.components.SystemLogger;

/**
 * This class contains a pair of event/description mappings. 
 */
public class MappingTable 
{
    //**************************
    // private variables
    //**************************

    /**
     * The event.
     */
    private String theEvent;

    /**
     * The description.
     */
    private String theDescription;

    /**
     * Constructor for MappingTable class
     * @param anEvent is the event.
     * @param anDescription is the description.
     */
    MappingTable( String anEvent, String anDescription )
    {
		// Both values come from one mapping-file line; neither is checked for null or empty.
		theEvent = anEvent;
		theDescription = anDescription;
    }
	
    /**
     * Retrieves the description value.
     * @return the description value.
     */
    public String getDescription()
    {
    	return theDescription;
    }

    /**
     * Retrieves the event value.
     * @return the event value.
     */    public String getEvent()
    {
    	return theEvent;
    }
}
