package com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;

import java.util.Date;


/**
 * This is the interface that holds the usage data that is used to read or write to the UPS (the Value). This should be
 * filled in by a Signal instance when an update is requested.
 * <p>
 * Signals should create these, along with filling in all appropriate data and passing them to the MicroLinkClient for
 * storage.
 * <p>
 * A MicroLink worker should then take in the particular subtype that is specified for that usage object, and convert it
 * to a float or integer. If the descriptor does not have this information, then it should send the data back as a raw
 * String (This is the default behavior of the toString method).
 * <p>
 * This class shall be Immutable to ensure that the data is atomic.
 * 
 */
public interface IUsageData {
    /**
     * Abstract Accessor to get the data in this descriptor, and convert it to a Floating point value. If the
     * descriptor's chunk is not valid, then it shall return a Pointer to NaN. If the descriptor's chunk is not
     * convertable, then it shall return a Pointer to NaN. If the descriptor's subtype is not Numeric, then it shall
     * return a pointer to NaN.
     * 
     * @return The data for this usage in a float point format.
     */
    abstract public Float toFloat();

    /**
     * Abstract Accessor to get the data in this descriptor, and convert it to a Integer. If the descriptor's chunk is
     * not valid, then it shall return a Pointer to null. If the descriptor's chunk is not convertable, then it shall
     * return a Pointer to null. If the descriptor's subtype is not Numeric, then it shall return a pointer to null.
     * 
     * @return The data for this usage in an Integer format.
     */
    abstract public Integer toInteger();

    /**
     * Get the data in this descriptor, and convert it to a long integer.
     * 
     * @return The data for the Usage as a long integer. If a subtype field or range will overflow the long length, then
     *         null will be returned.
     */
    abstract public Long toLong();

    /**
     * Get the data in this usage data, and convert it to a Date.
     * <p>
     * <b>NOTE:</b> Enumerated ranges will produce strings that may cause the date to be shown incorrectly. Bit Fields
     * also could cause problems when extracted.
     * 
     * @return A Date object with the data in the time and date fields.
     */
    abstract public Date toDate();

    /**
     * Abstract to provide a String representation of this object. This will provide a String with it's Usage Name and
     * the value of the object if possible.
     * <p>
     * <b>NOTE:</b> If the object is Numeric, the value will be in the base that was identified in the UsageDescriptor.
     * 
     * Overrides toString in class Object
     * 
     * @return The Usage Object Type Name, and the data in the object in a human readable string.
     */
    @Override
    abstract public String toString();

    /**
     * Queries to see if the current IUsageData object has valid data associated with it. This is useful to perform
     * prior to retrieving data, since all of the to<type> methods will return null if no associated data is available.
     * 
     * @return true if data is available; false if no data is present.
     */
    abstract public boolean isDataPresent();

    /**
     * Populates the appropriate Usage with the parameter specified.
     * <p>
     * <b>NOTE:</b> For numeric types, a validity check will be performed. If valid, the output format for the integer
     * will be specified by the implementing type.
     * 
     * @param aUsage The usage with which to fill the parameter data in it.
     * @param anEngine The engine with which to write the values out to
     * @throws MicroLinkWriteException For errors that specify that that value could not be written for any reason.
     *         Wrapping another exception is encouraged
     * @throws InvalidValueException For errors where the object was invalid, or data within the object was not correct.
     */
    abstract public void writeMicroLinkData(Usage aUsage, SlaveEngine anEngine) throws MicroLinkWriteException,
            InvalidValueException;

}
