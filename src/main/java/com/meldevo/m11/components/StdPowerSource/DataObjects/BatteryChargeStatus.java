package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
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

/**
 * A data object that implements the Battery Charge Status.
 *
 * Access Type: R<p>
 * Data Type: Integer Enumeration (2 = charging, 1 = not charging)
 */
public class BatteryChargeStatus implements IDataObject
{
    private DataStore theDataStore;

    /**
     * Constructs a BatteryChargeStatus <code>DataObject<code>
     *
     * @param argDataStore the internal data interface the object use to communicate with the M11
     */
    public BatteryChargeStatus(DataStore argDataStore)
    {
        theDataStore = argDataStore;
    }

    /**
     * "51" is a hex register. The result is 2 when bit 6 (value 0x40) is set and 1 otherwise, e.g.
     * "40" gives 2 and "3F" gives 1.
     */
    public Object getValue() throws CommunicationException
    {
        Integer i = null;
        String s = null;

        // read battery alarm register
        if( theDataStore != null && isCommEstablished() )
        {
            try
            {
                // get raw int data
                s = theDataStore.readValue("51");
                if( s == null )
                {
                    throw new CommunicationException(1);
                }

                // Parsed as base 16, so non-hex text throws NumberFormatException, which the catch
                // reports as code 3.
                int l = Integer.parseInt(s, 16);
                // bit 6 flags a charge in progress
                if( BitField.isBitSet(l, 6L) )
                {
                    i = new Integer(2);
                }
                else
                {
                    i = new Integer(1);
                }
            }
            catch (Exception e)
            {
                DEBUG.Log("StdPowerSource", e.toString());
                // Null data, bad hex and comm errors all reach the caller as code 3.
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
        if( theDataStore != null && isCommEstablished() )
        {
            try
            {
                s = theDataStore.readValue("51");
                if( s != null )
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

    /**
     * No formatter is given; callers get the Integer code as is.
     */
    public IFormatter getFormatter()
    {
        return null;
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
