package com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects;

import java.io.Serializable;

/**
 * This is the Interface that is used to hold the Report Descriptor data for a Value Usage Object. This specifies a
 * single value that can represent a value of an Enumerated usage/Bit Field usage.
 * 
 */
public interface IValue extends Serializable {
    /**
     * Retrieves the index value associated with this Value Usage Object.
     * 
     * @return the Index value
     */
    public abstract int getIndex();

    /**
     * Retrieves the description associated with this Value Usage Object.
     * 
     * @return the description, if present. Otherwise null
     */
    public abstract String getDescription();

    /**
     * Retrieves the name associated with this Value Usage Object.
     * 
     * @return the name, if present. Otherwise null
     */
    public abstract String getName();
}
