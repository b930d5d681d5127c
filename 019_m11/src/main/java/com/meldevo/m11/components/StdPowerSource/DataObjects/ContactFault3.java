/*
 * Reports one contact fault flag as a Boolean from the DataStore value under id "EA". It parses
 * the text as base 10 and gates reads on network communication plus "MC" equal to 1. Both getValue
 * and getAvailability check that gate before reading. Writes are always rejected, and the
 * formatter is an IntegerFormatter.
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
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class ContactFault3 implements IDataObject
{
    /**
     * If null, getValue throws CommunicationException(1) and getAvailability reports unavailable.
     */
    private DataStore theDataStore = null;

    public ContactFault3(DataStore theDataStore)
    {
        this.theDataStore = theDataStore;
    }

    /**
     * getValue
     *
     * @return A Boolean, true when the value read is 1.
     */
    public Object getValue() throws CommunicationException
    {
        // Stays false unless the value is exactly 1; "0" and "5" both give false.
        Boolean value = new Boolean(false);
        // The null test short-circuits before the gate dereferences the store.
        if (theDataStore != null && isCommEstablished())
        {
            try
            {
                String result = theDataStore.readValue("EA");
                if (result == null)
                {
                    // The catch below turns this into CommunicationException(3).
                    throw new CommunicationException(1);
                }

                // Parsed as decimal, so "001" is 1 and gives true, while "A" throws
                // NumberFormatException and ends as code 3.
                if (Integer.valueOf(result).intValue() == 1)
                {
                    value = new Boolean(true);
                }
            }
            catch(Exception e)
            {
                DEBUG.Log("StdPowerSource", e.toString());
                // The null case, read errors and parse errors all leave here as code 3 after
                // logging.
                throw new CommunicationException(3);
            }
        }
        else
        {
            // Code 1 is reserved for a null store or a closed gate.
            throw new CommunicationException(1);
        }

        return value;
    }

    /**
     * setValue
     *
     * Always fails; the value is read-only.
     */
    public void setValue(Object value, SetResult result) throws InvalidValueException
    {
        // Failure is recorded before the throw; a null result gives NullPointerException.
        result.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    /**
     * @return Available when the value can be read.
     */
    public IAvailability getAvailability()
    {
        IAvailability theAvailability = null;

        if (theDataStore != null && isCommEstablished())
        {
            try
            {
                // Only the presence of text is checked; its contents are not parsed here.
                String result = theDataStore.readValue("EA");
                if (result != null)
                {
                    theAvailability = new Availability(true);
                }
                else
                {
                    theAvailability = new Availability(false);
                }
            }
            catch(Exception e)
            {
                theAvailability = new Availability(false);
            }
        }
        else
        {
            theAvailability = new Availability(false);
        }

        return theAvailability;
    }

    /**
     * @return null.
     */
    public IAllowedValues getAllowedValues()
    {
        return null;
    }

    /**
     * getFormatter
     *
     * @return IntegerFormatter
     */
    public IFormatter getFormatter()
    {
        // Each call returns a new instance.
        return new IntegerFormatter();
    }

    /**
     * The gate requires network communication and then an "MC" that parses as base 10 to 1. A
     * non-numeric "MC" raises NumberFormatException, which is not among the caught types and so
     * reaches the caller.
     */
    protected boolean isCommEstablished()
    {
        String value = null;
        boolean commEstablished = false;
        try
        {
            // When this is false, the "MC" read is skipped.
            commEstablished = theDataStore.isNetworkCommEstablished();
            if (commEstablished)
            {
                value = theDataStore.readValue("MC");
                if (value != null && Integer.valueOf(value).intValue() == 1)
                {
                    commEstablished = true;
                }
                else
                {
                    // Null or any value other than 1 closes the gate.
                    commEstablished = false;
                }
            }
        }
        catch (CommunicationException ce)
        {
            commEstablished = false;
        }
        catch (InvalidDataIdentifierException ide)
        {
            commEstablished = false;
        }
        return commEstablished;
    }
}
