package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.FloatFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * A data object that implements the Battery Capacity.
 *
 * Access Type: R<p>
 * Data Type: Float
 */
public class BatteryCapacity implements IDataObject
{
    /** Constant value for the number of digits after the decimal point. */
    private static final int kNumberOfDecimalDigits = 2;

    /** The relative to datastore we are to read/write to */
    private DataStore theDataStore;

    /**
     * Constructs a BatteryCapacity <code>DataObject<code>
     *
     * @param argDataStore the output data interface the object use to communicate with the M11
     */
    public BatteryCapacity(DataStore argDataStore)
    {
        theDataStore = argDataStore;
    }

    /**
     * Returns "66" parsed as a Float. If "UC" comes back null the inner block is skipped and null
     * is returned without throwing.
     */
    public Object getValue() throws CommunicationException
    {
        String s = null;
        Float f = null;

        // read battery capacity variable
        if( theDataStore != null && isCommEstablished() )
        {
            try
            {
                // register value here is a String
                s = theDataStore.readValue("UC");
                if( s != null )
                {
                    if( !s.equalsIgnoreCase("1") )
                    {
                        // if communication has been lost, return before
                        // returning data since it does not make sense to return
                        // data while there is a communication failure
                        throw new CommunicationException(1);
                    }
                    else
                    {
                        // return the value
                        s = theDataStore.readValue("66");
                        if( s == null )
                        {
                            throw new CommunicationException(1);
                        }
                    }

                    try
                    {
                        // A non-numeric "66" throws code 1, but the outer catch turns it into code
                        // 3.
                        f = Float.valueOf(s);
                    }
                    catch (NumberFormatException e)
                    {
                        DEBUG.Log("StdPowerSource", e.toString());
                        throw(new CommunicationException(1));
                    }
                }
            }
            catch (Exception e)
            {
                DEBUG.Log("StdPowerSource", e.toString());
                // Every failure in the try, even the code-1 throws, reaches the caller as code 3.
                throw(new CommunicationException(3));
            }
            return f;
        }
        else
        {
            throw new CommunicationException(1);
        }

    }

    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        result.setSuccessful(false);
        throw(new InvalidValueException(3));
    }

    /**
     * Checks the comm flag both before and after reading "66", so a link that drops during the
     * read reports unavailable.
     */
    public IAvailability getAvailability()
    {
        IAvailability availability = null;

        String s = null;
        Object o = null;

        // read value
        if( theDataStore != null && isCommEstablished() )
        {
            try
            {
                s = theDataStore.readValue("66");
                // make sure comm has not dropped
                if( isCommEstablished() && s != null )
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
        // Two decimal digits are shown, e.g. 95.5 formats as 95.50.
        return new FloatFormatter(kNumberOfDecimalDigits);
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
        // Only an exact "1", in any case, counts as connected.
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
