/*
 * Decodes a bypass reason code from 1 to 4 out of the hex value that the shared DataStore holds
 * under id "7E". Reads go ahead only when "UC" reads as "1". getValue tests bits in a fixed
 * priority order, and getAvailability only checks that "7E" returns a value. Writes are always
 * rejected.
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

public class BypassReason implements IDataObject
{
    /**
     * A null store makes getValue throw CommunicationException(1) and getAvailability report
     * unavailable.
     */
    private DataStore theDataStore = null;

    public BypassReason(DataStore theDataStore)
    {
        this.theDataStore = theDataStore;
    }

    /**
     * getValue
     *
     * @return An Integer reason code.
     */
    public Object getValue() throws CommunicationException
    {
        Integer value = null;

        // Short-circuit evaluation keeps isCommEstablished from running against a null store.
        if (theDataStore != null && isCommEstablished())
        {
            try
            {
                String result = theDataStore.readValue("7E"); // register 126
                if (result == null)
                {
                    // Because this is inside the try, the catch below rethrows it as
                    // CommunicationException(3).
                    throw new CommunicationException(1);
                }

                // Base-16 parse, so "26" gives 38, which is 0x26.
                int iVal = Integer.parseInt(result,16);
                // The checks run in priority order and the first match wins. Bit 1 gives 2, then
                // bit 2 or 3 gives 4, then bit 5 gives 3, and none of them gives 1. With bits 1
                // and 5 both set the result is 2, so reordering these branches changes the codes.
                if (BitField.isBitSet(iVal,1L))
                {
                    value = new Integer(2);
                }
                else if (BitField.isBitSet(iVal,2L) || BitField.isBitSet(iVal,3L))
                {
                    value = new Integer(4);
                }
                else if (BitField.isBitSet(iVal,5L))
                {
                    value = new Integer(3);
                }
                else
                {
                    value = new Integer(1);
                }
            }
            catch(Exception e)
            {
                // Null reads, failed reads and text that is not hex all end here as code 3.
                DEBUG.Log("StdPowerSource", e.toString());
                throw new CommunicationException(3);
            }
        }
        else
        {
            // Code 1 comes only from a null store or a "UC" value other than "1".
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
                // A non-null read counts as available even if the text would later fail the hex
                // parse in getValue.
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
     * Returns true only for "UC" equal to "1", ignoring case. The two caught exceptions give
     * false, and other exceptions propagate.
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
