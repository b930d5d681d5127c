package com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects;

/**
 * This is the interface that is used to hold the Report Descriptor data for an String usage.
 * 
 */
public interface IStringDescriptor extends IUsageDescriptor {
    /**
     * Get the set of encoding associated with this string type. As of this time, there is only 1 expected encoding, a
     * DEC text string describing the current usage.
     * 
     * @return An String containing the name of the encoding used
     */
    abstract public String getEncoding();

}
