package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * A data object that implements the Battery Last Replacement Date.
 *
 * Access Type: R<p>
 * Range/Format: Date
 */

public class BatteryLastReplacementDate implements IDataObject
{
    private DataStore theDataStore;


    /**
     * Constructs a BatteryLastReplacementDate <code>DataObject<code>
     *
     * @param argDataStore the internal data interface the object use to communicate with the M11
     */
    public BatteryLastReplacementDate(DataStore argDataStore)
    {
        theDataStore = argDataStore;
    }

    /**
     * Parses "78" as a short US-locale date such as "3/14/05" and returns a java.util.Date.
     */
    public Object getValue() throws CommunicationException
    {
        String s = null;
        Object theDate = null;

        // read battery replacement date variable
        if (theDataStore != null && isCommEstablished())
        {
            try
            {
                s = theDataStore.readValue("78");
                if( s == null )
                {
                    throw new CommunicationException(1);
                }

                // Convert date value
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
                try
                {
                    theDate = df.parse(s);
                }
                catch (ParseException e)
                {
                    DEBUG.Log("StdPowerSource", e.toString());
                    // An unparsable date throws code 1, but the outer catch turns it into code 3.
                    throw(new CommunicationException(1));
                }
            }
            catch (Exception e)
            {
                DEBUG.Log("StdPowerSource", e.toString());
                throw(new CommunicationException(3));
            }
            return theDate;
        }
        else
        {
            throw (new CommunicationException(1));
        }
    }

    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        result.setSuccessful(false);
        throw(new InvalidValueException(3));
    }

    /**
     * Available only when "78" is non-null; whether it parses is not checked here.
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
                s = theDataStore.readValue("78");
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

    public IFormatter getFormatter()
    {
        return new DateFormatter();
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
