/*
 * Reports one contact fault flag as a Boolean from the DataStore value under id "E8". Unlike the
 * bypass objects, it parses the text as base 10 and gates reads on network communication plus "MC"
 * equal to 1. getValue and getAvailability both pass that gate first. setValue always rejects
 * writes, and getFormatter returns an IntegerFormatter.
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

public class ContactFault1 implements IDataObject
{
    /**
     * A null store leads to CommunicationException(1) from getValue and unavailable from
     * getAvailability.
     */
    private DataStore theDataStore = null;


    public ContactFault1(DataStore theDataStore)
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
        // Starts false and changes only when the value is exactly 1, so "0" and "2" both give
        // false.
        Boolean value = new Boolean(false);
        // The null test short-circuits, so isCommEstablished never runs on a null store.
        if (theDataStore != null && isCommEstablished())
        {
            try
            {
                String result = theDataStore.readValue("E8");
                if (result == null)
                {
                    // Inside the try, so the catch below rethrows this as code 3.
                    throw new CommunicationException(1);
                }

                // Integer.valueOf parses base 10, so "01" gives 1 and true, while "1A" throws
                // NumberFormatException and ends as code 3.
                if (Integer.valueOf(result).intValue() == 1)
                {
                    value = new Boolean(true);
                }
            }
            catch(Exception e)
            {
                DEBUG.Log("StdPowerSource", e.toString());
                // Every failure inside the try, including the null case, leaves as
                // CommunicationException(3).
                throw new CommunicationException(3);
            }
        }
        else
        {
            // Code 1 comes only from a null store or a closed gate.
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
        // A null result throws NullPointerException before the InvalidValueException.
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
                // Non-null text counts as available even if getValue would fail to parse it.
                String result = theDataStore.readValue("E8");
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
        // A new formatter instance is built on each call.
        return new IntegerFormatter();
    }

    /**
     * The gate has two stages: network communication must be up, and only then is "MC" read and
     * parsed as base 10. A non-numeric "MC" throws NumberFormatException, which neither catch
     * handles, so it reaches the caller. In getValue that happens outside the try.
     */
    protected boolean isCommEstablished()
    {
        String value = null;
        boolean commEstablished = false;
        try
        {
            // If this is false, "MC" is never read and false is returned.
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
                    // Any "MC" other than 1, including null, "0" or "2", closes the gate.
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
