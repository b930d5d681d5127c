/*
 * Collapses the hex value under id "7E" into a two-valued state code. It gives 2 when none of bits
 * 1, 2, 3 or 5 is set and 3 otherwise. These are the same four bits BypassReason tests, so for the
 * same text this returns 2 exactly when BypassReason returns 1. Reads need "UC" to be "1", and
 * writes are always rejected.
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

public class BypassState implements IDataObject
{
    /**
     * May be null; both getValue and getAvailability test for that before isCommEstablished uses
     * it.
     */
    private DataStore theDataStore = null;

    public BypassState(DataStore theDataStore)
    {
        this.theDataStore = theDataStore;
    }

    /**
     * getValue
     *
     * @return An Integer state code.
     */
    public Object getValue() throws CommunicationException
    {
        Integer value = null;
        // isCommEstablished runs only after the null test passes, because && short-circuits.
        if (theDataStore != null && isCommEstablished())
        {
            try
            {

                // Reads the same id as getAvailability, so a value is reported available only when
                // this read would return text.
                String result = theDataStore.readValue("7E");
                if (result == null)
                {
                    // The catch below rethrows this as CommunicationException(3).
                    throw new CommunicationException(1);
                }

                // Parsed as hex, so "20" gives 32.
                int iVal = Integer.parseInt(result,16);

                // none of bits 1, 5, 2 or 3 set
                if (!BitField.isBitSet(iVal, 1L) &&
                    !BitField.isBitSet(iVal, 5L) &&
                    !BitField.isBitSet(iVal, 2L) &&
                    !BitField.isBitSet(iVal, 3L))
                {
                    value = new Integer(2);
                }
                else
                {
                    // Any one of the four bits is enough; for example, bit 3 set alone still
                    // yields 3.
                    value = new Integer(3);
                }
            }
            catch(Exception e)
            {
                // Hex parse errors, read errors and the null case above all leave as code 3 after
                // logging.
                DEBUG.Log("StdPowerSource", e.toString());
                throw new CommunicationException(3);
            }
        }
        else
        {
            // Code 1 leaves the method only when the store is null or "UC" is not "1".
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
        // Sets failure on the result first, so a null result throws NullPointerException instead.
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
                // Only checks that the read returns text; the bits are not examined here.
                String result = theDataStore.readValue("7E");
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
                // Any exception during the read is reported as unavailable rather than thrown.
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
     * True only when "UC" equals "1", ignoring case. Only the two listed exceptions map to false.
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
