/*
 * Reports which link to the device is up: 1 when "UC" reads as "1", 2 when the DataStore reports
 * network communication, and CommunicationException(1) when neither is. The check order gives
 * serial priority. getAvailability always reports available, and writes are always rejected.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.CommunicationStatusFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;

public class CommunicationStatus implements IDataObject {
    /**
     * May be null; both helpers test for that, so a null store ends in CommunicationException(1)
     * rather than a NullPointerException.
     */
    private DataStore theDataStore = null;


    public CommunicationStatus(DataStore theDataStore)
    {
        this.theDataStore = theDataStore;
    }
    /**
     * getValue
     *
     * @return An Integer: 1 for serial, 2 for network communication.
     */
    public Object getValue() throws CommunicationException
    {
        Integer value = null;
        // Serial is checked first, so when both links are up the result is 1.
        if (isSerialCommEstablished() == true)
        {
            // serial comm established
            value = new Integer(1);
        }
        else if (isNetworkCommEstablished() == true)
        {
            // network comm established
            value = new Integer(2);
        }
        else
        {
            // Thrown only when neither check returned true.
            throw new CommunicationException(1);
        }

        return value;
    }

    /**
     * setValue
     *
     * Always fails; the value is read-only.
     */
    public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
    {
        result.setSuccessful(false);
        // A null result throws NullPointerException before the InvalidValueException.
        throw new InvalidValueException(3);
    }

    /**
     * @return IAvailability, always available.
     */
    public IAvailability getAvailability()
    {
        // Reports available even when getValue would throw.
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
     * @return A CommunicationStatusFormatter
     */
    public IFormatter getFormatter()
    {
        // A new formatter is created per call.
        return new CommunicationStatusFormatter();
    }

    /**
     * Unlike the gates in the sibling data objects, this catches every Exception and maps it to
     * false, so a failing "UC" read falls through to the network check.
     */
    protected boolean isSerialCommEstablished()
    {
        String value = null;
        boolean commEstablished = false;
        try
        {
            if (theDataStore != null)
            {
                value = theDataStore.readValue("UC");
                if (value != null && value.equalsIgnoreCase("1"))
                {
                    commEstablished = true;
                }
            }
        }
        catch (Exception e)
        {
            commEstablished = false;
        }

        return commEstablished;
    }

    /**
     * Does not catch anything; the store's own isNetworkCommEstablished result is returned as is.
     */
    protected boolean isNetworkCommEstablished()
    {
        boolean commEstablished = false;
        if (theDataStore != null)
        {
            commEstablished = theDataStore.isNetworkCommEstablished();
        }

        return commEstablished;
    }
}
