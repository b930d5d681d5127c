package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.TemperatureFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * A data object that implements the Ambient Temperature.
 *
 * Access Type: R<p>
 * Data Type: Float, taken from the first field of the temperature and humidity register
 */
public class AmbientTemperature implements IDataObject
{
    /** The relative to datastore we are to read from */
    private DataStore theDataStore;

    /** Separator that ends the first parameter in the temperature and humidity register **/
    private static String kSeparator = ",";

    /**
     * Constructs a Ambient Temperature <code>DataObject<code>
     *
     * @param argDataStore the output data interface the object use to communicate with the M11
     */
    public AmbientTemperature(DataStore argDataStore)
    {
        theDataStore = argDataStore;
    }

    /**
     * Returns the first comma-separated field of "54" as a Float, e.g. "23.5,40" gives 23.5. The
     * comm flag must read "1" before and after the "UC" re-read.
     */
    public Object getValue() throws CommunicationException
    {
        Object ambTemp = null;
        // read the value
        if (theDataStore != null && isCommEstablished())
        {
            try
            {
                theDataStore.readValue("UC");

                // check for comm failure after reading from the datastore
                if (!isCommEstablished())
                {
                    // if communication has been lost, return before
                    // returning data since it does not make sense to return
                    // data while there is a communication failure
                    throw new CommunicationException(1);
                }
                else
                {
                    // read and send the value down
                    String tempHumidity= theDataStore.readValue("54");
                    if( tempHumidity == null )
                    {
                        throw new CommunicationException(1);
                    }

                    // parse the returned value
                    try
                    {
                        // If "54" has no ',', indexOf returns -1 and substring throws
                        // StringIndexOutOfBoundsException. That lands in the generic catch and
                        // becomes code 3, while a bad number gives code 1.
                        ambTemp = Float.valueOf(tempHumidity.substring(0, tempHumidity.indexOf(kSeparator)));
                        return ambTemp;
                    }
                    catch( NumberFormatException e )
                    {
                        DEBUG.Log("StdPowerSource", e.toString());
                        throw new CommunicationException(1);
                    }
                }
            }
            catch( CommunicationException e )
            {
                DEBUG.Log("StdPowerSource", e.toString());
                throw new CommunicationException(1);
            }
            catch( Exception e )
            {
                DEBUG.Log("StdPowerSource", e.toString());
                throw new CommunicationException(3);
            }
        }
        else
        {
            throw new CommunicationException(1);
        }
    }

    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        // set success to false
        result.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    /**
     * Available only when "54" is non-null. Its format is not checked, so getValue can still fail
     * after this reports true.
     */
    public IAvailability getAvailability()
    {
        IAvailability availability = null;
        Object ambTemp = null;

        // read value
        if (theDataStore != null && isCommEstablished())
        {
            try
            {
                ambTemp = theDataStore.readValue("54");
                if (ambTemp != null)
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
        return new TemperatureFormatter();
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
        // Only an exact "1", in any case, means connected; null, other text or a read exception
        // all mean lost.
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
