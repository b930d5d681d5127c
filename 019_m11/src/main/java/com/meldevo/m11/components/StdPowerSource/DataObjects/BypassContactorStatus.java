/*
 * Reports the bypass contactor status as an Integer code, 2 or 1, decoded from hex text that the
 * shared DataStore returns. Every read first checks that "UC" reads as "1". getValue tries id "05"
 * and tests two of its bits. It reads id "38" and tests one bit only when "05" yields null.
 * getAvailability looks only at "38", and setValue always rejects writes.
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
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class BypassContactorStatus implements IDataObject
{
    /**
     * When this is null, getValue throws CommunicationException(1) and getAvailability reports
     * unavailable.
     */
    private DataStore theDataStore = null;

    public BypassContactorStatus(DataStore theDataStore)
    {
        this.theDataStore = theDataStore;
    }

    /**
     * getValue
     *
     * @return An Integer status code.
     */
    public Object getValue() throws CommunicationException
    {
        Integer value = null;
        // The && short-circuits, so isCommEstablished, which uses theDataStore without a null
        // check, only runs when the store is present.
        if (theDataStore != null && isCommEstablished())
        {
            try
            {
                String result;
                try
                {
                    result = theDataStore.readValue("05");
                    if (result != null)
                    {
                        // The text is parsed as base 16, so "1A" gives 26; text that is not hex
                        // throws NumberFormatException, which is caught below.
                        int iVal = Integer.parseInt(result,16);
                        // Either tested bit yields 2; with neither set the status is 1.
                        if (BitField.isBitSet(iVal, 8L) || BitField.isBitSet(iVal, 9L))
                        {
                            value = new Integer(2);
                        }
                        else
                        {
                            value = new Integer(1);
                        }
                    }
                }
                catch (Exception e1)
                {
                    // A failed read or parse of "05" ends here, so "38" is not tried. The outer
                    // catch then logs the error again and rethrows it as code 3.
                    DEBUG.Log("StdPowerSource", e1.toString());
                    throw new CommunicationException(3);
                }

                // fall back to "38" when "05" has no value
                if (result == null)
                {
                    // Only reached when "05" returned null without error.
                    result = theDataStore.readValue("38");
                    if (result == null)
                    {
                        // This is thrown inside the outer try, so the catch below turns it into
                        // CommunicationException(3) before it leaves the method.
                        throw new CommunicationException(1);
                    }

                    if (BitField.isBitSet(Integer.parseInt(result,16), 6L))
                    {
                        value = new Integer(2);
                    }
                    else
                    {
                        value = new Integer(1);
                    }
                }
            }
            catch(Exception e)
            {
                DEBUG.Log("StdPowerSource", e.toString());
                throw new CommunicationException(3);
            }
        }
        else
        {
            // Code 1 escapes only from here, when the store is null or "UC" is not "1".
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
        // The result is marked failed before the exception is thrown; a null result throws
        // NullPointerException instead.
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
                // Only "38" is checked, so this can report available while getValue still uses
                // "05".
                String result = theDataStore.readValue("38");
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
     * @return null.
     */
    public IFormatter getFormatter()
    {
        return null;
    }

    /**
     * True only when "UC" reads "1", ignoring case. Only the two listed exceptions are turned into
     * false; any other exception reaches the caller.
     */
    protected boolean isCommEstablished()
    {
        String value = null;
        boolean commEstablished = false;
        try
        {
            value = theDataStore.readValue("UC");
            if (value != null && value.equalsIgnoreCase("1"))
            {
                commEstablished = true;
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
