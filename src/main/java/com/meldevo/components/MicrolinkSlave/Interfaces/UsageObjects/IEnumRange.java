package com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects;

import java.io.Serializable;

/**
 * This is the interface that is used to hold the Report Descriptor data for an Enum Range. This usage will describe a
 * range of values in the Value Usage Object Index. This will indicate an index value where the Enumerated usage values
 * starts, an index to where it ends, and an Object Name string to describe that range.
 * 
 */
public interface IEnumRange extends Serializable {
    /**
     * Retrieves the start of the Index Range.
     * 
     * @return returns the starting index of this Enumerated range.
     */
    abstract public int getStartIndex();

    /**
     * Retrieves the end of the Index Range.
     * 
     * @return returns the ending index of this Enumerated range.
     */
    abstract public int getEndIndex();

    /**
     * Retrieves the description of the value range.
     * 
     * @return the name of this range of values.
     */
    abstract public String getDescription();
}
