package com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects;

/**
 * This is the interface that is used to hold the Report Descriptor data for a Binary Point Integer usage.
 * 
 */
public interface IBinaryPointIntegerDescriptor extends IUsageDescriptor {
    /**
     * Accessor to return if the data is stored as a signed or unsigned number. If
     * true, the value will be signed (include negative values) when accessed.
     * 
     * @return The signed state of the value. True for signed values; False for unsigned values.
     */
    abstract public boolean getSignedFlag();

    /**
     * Accessor to return the Binary Point Location for this usage. This indicates the number of bits
     * that specify the fractional part of the value.
     * 
     * @return The number of binary places to the right of the binary point decimal.
     */
    abstract public int getBinPointLocation();

    /**
     * Get the units string associated with this usage.
     * 
     * @return The units for this value
     */
    abstract public String getUnits();

    /**
     * Accessor to get the display location for the decimal point. This will indicate where a decimal point should be
     * displayed, assuming that the value should be displayed in Base 10.
     * 
     * @return The location for the display of the decimal point (right of location). Can be negative for leading zeros.
     *         Zero results in no fraction part.
     */
    abstract public int getDisplayDecPointLocation();

    /**
     * Accessor to get the Minimum data value from the descriptor.
     * 
     * @return the minimum data value (signed or unsigned)
     */
    abstract public double getMin();

    /**
     * Accessor to get the Maximum data value for this usage.
     * 
     * @return the maximum data value (signed or unsigned)
     */
    abstract public double getMax();
}
