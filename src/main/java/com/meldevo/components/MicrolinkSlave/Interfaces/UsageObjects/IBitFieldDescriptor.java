package com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects;

import java.util.ArrayList;

/**
 * This is the interface that is used to hold the Report Descriptor data for a Bit Field usage.
 * 
 */
public interface IBitFieldDescriptor extends IUsageDescriptor {
    /**
     * Accessor to return if the backing data is stored as a signed or unsigned number.
     * 
     * @return Whether the backing data is signed or unsigned. True for signed values; False for unsigned values.
     */
    abstract public boolean getSignedFlag();

    /**
     * Accessor to return the Exclusive Flag for this usage. This indicates if multiple values of the Enumerated usage
     * are allowed.
     * <p>
     * <b>NOTE:</b> This is true if the usage is NOT a Bit Field
     * 
     * @return true if exclusive, false if multiple values are allowed.
     */
    abstract public boolean getExclusiveFlag();

    /**
     * Accessor for return the array of Value descriptors.
     * <p>
     * <b>NOTE:</b> This will only be populated for SubType Bit Field (0) Usages. This can be null if the data is not
     * present in the descriptor
     * 
     * @return The list of Value descriptors
     */
    abstract public ArrayList<IValue> getValueList();

    /**
     * Accessor to return the Mask value for this Bit Field. This will allow you to find the bits that this application
     * considers as valid.
     * <p>
     * <b>NOTE:</b> This will only be populated for SubType Bit Field (0) Usages. This can be 0 if the data is not
     * present in the descriptor
     * 
     * @return The Bit Mask indicating valid data bits
     */
    abstract public long getMask();
}
