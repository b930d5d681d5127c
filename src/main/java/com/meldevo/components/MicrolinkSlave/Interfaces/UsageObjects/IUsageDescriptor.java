package com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects;

import java.io.Serializable;

/**
 * This is the interface that is used to hold the Report Descriptor data for a Usage. It contains the minimum
 * information that is necessary for all Report Descriptors to have.
 * <p>
 * The next step from this is to extend into different abstract classes (listed below), and further in concrete classes.
 * The new objects shall be non-abstract concrete classes. As such, the methods for retrieving subtype specific data
 * need to be be implemented by subtype specific concrete classes or abstract classes.
 * <p>
 * This class includes the methods that should be be implemented by subtype specific concrete classes or abstract
 * classes:
 * <ul>
 * <li>Sub type descriptors will only have the applicable items defined.</li>
 * <li>Any fields that are not valid for a subtype shall be returned as null. (Note: Usually applicable for Usage Usage
 * Objects only.
 * </ul>
 * 
 */
public interface IUsageDescriptor extends Serializable {
    /**
     * Accessor to get the data access mode for this particular usage.
     * 
     * @return The access mode for this class.
     */
    abstract public String getAccess();

    /**
     * Accessor to return the Usage Name from the descriptor.
     * <p>
     * The built-in descriptors use this to fill in their usage name value.
     * 
     * @return the Usage Name for this usage, or null if not set
     */
    abstract public String getName();

    /**
     * Brief This abstract method is used call public factory method to create an IUsageData instance for this
     * IUsageDescriptor.
     * 
     * @param aValueUsageData the usagedata in char array format that will be used to construct an instance.
     * @return an instantiated IUsageData object, or null if an error occurred or no factory has been registered/found.
     */
    abstract public IUsageData createUsageData(char[] aValueUsageData);

    /**
     * Abstract Accessor to return the associated default value for this descriptor. Note that this will be the String
     * descriptor for this value. Any conversion from the string descriptor into an appropriate object needs to be
     * manually accomplished.
     * 
     * @return The default value associated with this descriptor in it's acquired text format. Null if no default value
     *         is specified.
     */
    abstract public Object getDefaultValue();

    /**
     * Get the size that this data field takes up in a value.
     * 
     * @return The size of this data field in bytes
     */
    abstract public int getSize();

    /**
     * This abstract resets the name of this descriptor. This is used for factory substitution
     * 
     * @param aName This is the new name to assign to this descriptor.
     */
    abstract public void setName(String aName);

    /**
     * This abstract resets the access type to the appropriate string.
     * 
     * @param anAccessType This is the new access type for this usage.
     */
    abstract public void setAccess(String anAccessType);

    /**
     * This abstract resets the default value for this descriptor. This is used for factory substitution
     * 
     * @param aNewDefaultValue the new default value to set in this descriptor
     */
    abstract public void setDefaultValue(Object aNewDefaultValue);
}
