package com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects;

import java.util.ArrayList;

/**
 * This is the interface that is used to hold the Report Descriptor data for an Enumerated usage.
 * 
 */
public interface IEnumerationDescriptor extends IUsageDescriptor {
    /**
     * Accessor for return the list of Value descriptors.
     * <p>
     * <b>NOTE:</b> This can be null if the data is not present in the descriptor
     * 
     * @return The list of Value descriptors
     */
    abstract public ArrayList<IValue> getValueList();

    /**
     * Accessor to get the Enum Range item for this usage.
     * <p>
     * <b>NOTE:</b> This can be null if the data is not present in the descriptor
     * 
     * @return The Enum Range item.
     */
    abstract public IEnumRange getEnumRange();

    /**
     * Accessor to return if the index is stored as a signed or unsigned number. If true, the value will be signed (can
     * include negative values) when accessed.
     * 
     * @return The signed state of the index. True for signed values; False for unsigned values.
     */
    abstract public boolean getSignedFlag();
}
