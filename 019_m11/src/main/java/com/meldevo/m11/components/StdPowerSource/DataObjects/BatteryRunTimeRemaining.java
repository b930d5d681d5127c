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
 * A data object that implements the Battery Run-Time Remaining.
 *
 * Access Type: R<p>
 * Data Type: Integer
 */
public class BatteryRunTimeRemaining implements IDataObject
{
    /** Constant value for the number of digits after the decimal point. */
    private static final int kNumberOfDecimalDigits = 2;

    /** Constant value representing the run time is unknown. */
    private static final String kUnknownRuntimeString = ">>>>:";

    /** The relative to datastore we are to read/write to */
    private DataStore theDataStore;

    /**
     * Constructs a BatteryRunTimeRemaining <code>DataObject<code>
     *
     * @param argDataStore the output data interface the object use to communicate with the M11
     */
    public BatteryRunTimeRemaining(DataStore argDataStore)
    {
        theDataStore = argDataStore;
    }

    /**
     * Returns null, not an error, when "6A" equals the unknown marker. Otherwise the first four
     * characters are parsed as an Integer, e.g. "0125:" gives 125.
     */
    public Object getValue() throws CommunicationException
    {
        String s = null;
        Integer i = null;

        // read battery run time variable
        if( theDataStore != null && isCommEstablished() )
        {
            try
            {
                s = theDataStore.readValue("6A");
                if( s == null )
                {
                    throw new CommunicationException(1);
                }

                // The unknown marker must match exactly; any other text that does not start with
                // four digits ends as an exception.
                if( !s.equals(kUnknownRuntimeString) )
                {
                    // the run time is held in the first four characters
                    try
                    {
                        // A value shorter than four characters throws
                        // StringIndexOutOfBoundsException, which the outer catch turns into code
                        // 3.
                        i = Integer.valueOf(s.substring(0,4));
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
                throw(new CommunicationException(3));
            }

            return i;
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

    public IAvailability getAvailability()
    {
        IAvailability availability = null;
        String s = null;
        Object o = null;

        // read value
        if (theDataStore != null && isCommEstablished() )
        {
            try
            {
                s = theDataStore.readValue("6A");
                // Treats the unknown marker as unavailable, so this agrees with getValue returning
                // null.
                if( s != null && !s.equals(kUnknownRuntimeString) )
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
        // A formatter for two decimal digits, although getValue returns an Integer.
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
