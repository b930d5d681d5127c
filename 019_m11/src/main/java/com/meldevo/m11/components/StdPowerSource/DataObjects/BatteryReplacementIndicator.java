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

/**
 * A data object that implements the Battery Replacement Indicator.
 *
 * Access Type: R<p>
 * Data Type: Integer Enumeration (2 = replace, 1 = good)
 */
public class BatteryReplacementIndicator implements IDataObject
{
    private DataStore theDataStore;

    /**
     * Constructs a BatteryReplacementIndicator <code>DataObject<code>
     *
     * @param argDataStore the internal data interface the object use to communicate with the M11
     */
    public BatteryReplacementIndicator(DataStore argDataStore)
    {
        theDataStore = argDataStore;
    }

    /**
     * Shares the hex register "51" with BatteryChargeStatus but tests bit 7 (0x80). For example
     * "80" gives 2, replace, and "40" gives 1, good.
     */
    public Object getValue() throws CommunicationException
    {
        Integer i = null;
        String s = null;

        if(theDataStore != null && isCommEstablished())
        {
            try
            {
                // get raw int data
                s = theDataStore.readValue("51");
                if( s == null )
                {
                    throw new CommunicationException(1);
                }

                // Parsed as base 16; bad hex or a null value ends as code 3 through the catch
                // below.
                int l = Integer.parseInt(s, 16);
                // bit 7 flags that the battery needs replacing
                if( BitField.isBitSet(l, 7L) )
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
        if(theDataStore != null && isCommEstablished())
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
     * No formatter is given; the Integer code is passed on as is.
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
