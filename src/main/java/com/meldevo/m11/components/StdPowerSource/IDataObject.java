package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

/**
 * A single readable, writable value exposed by the power source, with its availability, allowed
 * values and formatter.
 */
public interface IDataObject
{
    /**
     * @return Object value associated with the data object
     */
    Object getValue()
        throws CommunicationException, InvalidValueException;
    /**
     * @param value value to set
     * @param theSetResult receives the result of the write
     * @exception InvalidValueException throws if the value is not valid
     */
    void setValue(Object value, SetResult theSetResult)
        throws InvalidValueException, CommunicationException;
    /**
     * @return availability of the data object
     */
    IAvailability getAvailability();
    /**
     * @return allowable values of the data object (strategy?)
     */
    IAllowedValues getAllowedValues();
    /**
     * @return formatter to format the value
     */
    IFormatter getFormatter();
}
