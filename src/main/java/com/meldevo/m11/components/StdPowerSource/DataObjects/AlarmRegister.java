package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.StringFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * A data object that reads the alarm register.
 *
 * Note, this value is only read, not written.
 *
 * Access Type: R<p>
 */
public class AlarmRegister implements IDataObject
{
    private DataStore theDataStore;

    /**
     * Constructs an <code>AlarmRegister</code>.
     *
     * @param argTheDataStore
     */
    public AlarmRegister( DataStore argTheDataStore )
    {
        theDataStore = argTheDataStore;
    }

    /**
     * Returns the raw "4A" string unparsed. "UC" is read twice before the value, and it must read
     * "1" both times or the call throws code 1. Any failure inside the try, including that code 1,
     * comes out as code 3.
     */
    public Object getValue() throws CommunicationException
    {
        String s = null;

        // read alarm register
        if( theDataStore != null && isCommEstablished() )
        {
            try
            {
                // Re-reads the comm flag so the check just below sees a fresh value before the
                // data is read.
                theDataStore.readValue("UC");
                if( !isCommEstablished() )
                {
                    // if communication has been lost, return before
                    // returning data since it does not make sense to return
                    // data while there is a communication failure
                    throw new CommunicationException(1);
                }
                else
                {
                    return theDataStore.readValue("4A");
                }
            }
            catch( Exception e )
            {
                DEBUG.Log("StdPowerSource", e.toString());
                // Every exception here, including the code 1 thrown above, is reported to callers
                // as code 3.
                throw(new CommunicationException(3));
            }
        }
        else
        {
            throw new CommunicationException(1);
        }
    }


    /**
     * Read-only object: a set always fails, with the result marked unsuccessful before code 3 is
     * thrown.
     */
    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        result.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    /**
     * Availability comes from the comm flag "UC", not from "4A" itself, so this can report
     * available even when "4A" is unset.
     */
    public IAvailability getAvailability()
    {
        IAvailability availability = null;
        Object val = null;

        // read value
        if( theDataStore != null && isCommEstablished() )
        {
            try
            {
                val = theDataStore.readValue("UC");
                if( val != null )
                {
                    availability = new Availability(true);
                }
                else
                {
                    availability = new Availability(false);
                }

            }
            catch( Exception e )
            {
                availability = new Availability(false);
            }
        }
        else
        {
            availability = new Availability(false);
        }

        return availability;
    }

    public IAllowedValues getAllowedValues()
    {
        // Allowed values not yet supported
        return null;
    }

    public IFormatter getFormatter()
    {
        return new StringFormatter();
    }


    /**
     * Checks to see if communication between the PowerSource Component and the
     * UPS has been established.
     *
     * @return true if communication between the PowerSource Component and the
     *         UPS has been established; otherwise false indicates that the communication
     *         has been lost.
     */
    protected boolean isCommEstablished()
    {
        // Only an exact "1", in any case, counts as connected; null or any other text means no
        // communication.
        boolean flag = false;

        try
        {
            String regStr = theDataStore.readValue("UC");

            // check to see if comms are established
            if( regStr != null && regStr.equalsIgnoreCase("1") )
            {
                flag = true;
            }
        }
        catch( CommunicationException e )
        {
            flag = false;
        }
        catch( InvalidDataIdentifierException e )
        {
            flag = false;
        }

        return flag;
    }

}
