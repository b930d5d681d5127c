/*
 * Reports a fixed communication type of 2 without consulting any DataStore. That matches the code
 * CommunicationStatus uses for network communication. It is always available, has no allowed
 * values or formatter, and rejects every write.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.IDataObject;

public class CommunicationType implements IDataObject {
    /**
     * getValue
     *
     * @return Always the Integer 2.
     */
    public Object getValue() throws CommunicationException
    {
        // Each call allocates a new Integer, so compare results with equals rather than ==.
        return new Integer(2);
    }

    /**
     * setValue
     *
     * Always fails; the value is read-only.
     */
    public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
    {
        // The result is marked failed first; a null result throws NullPointerException.
        result.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    /**
     * @return Always available.
     */
    public IAvailability getAvailability()
    {
        return new Availability(true);
    }

    /**
     * @return null
     */
    public IAllowedValues getAllowedValues()
    {
        return null;
    }

    /**
     * getFormatter
     *
     * @return null
     */
    public IFormatter getFormatter()
    {
        // No formatter is supplied for this value.
        return null;
    }
}
