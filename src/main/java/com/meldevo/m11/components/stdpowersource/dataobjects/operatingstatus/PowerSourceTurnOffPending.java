/*
 * Reads data store entry "SD" and reports Boolean.TRUE exactly when its hex value equals 1, and
 * FALSE for any other number. Entry "PC" is read only so it can appear in the debug log. A missing
 * store or lost connection throws CommunicationException code 1, while any failure inside the
 * read, including a null "SD", is rethrown as code 3. getAvailability reports AVAILABLE exactly
 * when "SD" reads as non-null, and writes are always refused.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourceTurnOffPending extends AbstractDataObject {
    private static final Logger logger = LogManager.getLogger (PowerSourceTurnOffPending.class);

    public PowerSourceTurnOffPending (DataStore dataStore)
    {
        super (dataStore);
    }

    @Override
    public Object getValue() throws CommunicationException
    {
        Boolean result = null;
        String rawStr = null;
        String adapter = null;

        //if data source is connected
        if ((null != getDataStore ()) && isCommEstablished ())
        {
            try
            {
                String dataIdentifier = "SD";
                rawStr = getDataStore ().readValue (dataIdentifier);
                // "PC" is read on every call, so an exception while reading it fails the whole
                // call with code 3 even when "SD" is present.
                adapter = getDataStore ().readValue ("PC");   //get the adapter name for logging purposes

                if(null != rawStr)    //means that data is available
                {
                    // Hex parse: "1" and "01" give TRUE, while "0", "2" and "11" (17) give FALSE.
                    // Text that is not hex throws NumberFormatException and ends up as code 3.
                    if(Integer.parseInt (rawStr, 16) == 1)
                    {
                        result = Boolean.TRUE;
                    }
                    else
                    {
                        result = Boolean.FALSE;
                    }
                }
                else
                {
                    // Thrown inside the try, so the catch below turns it into code 3.
                    throw new CommunicationException (1);
                }
            }
            catch (Exception e) {
                logger.warn (e);
                throw new CommunicationException (3);
            }
        }
        else {
            // Code 1 reaches the caller only on this path, when the store is missing or not
            // connected.
            throw new CommunicationException (1);
        }
        // Runs only on success. adapter may be null here if "PC" read as null.
        logger.debug("Adapter: " + adapter + " is shutting down: "+ result);
        return result;
    }


    @Override
    public void setValue(Object value, SetResult rc) throws InvalidValueException, CommunicationException{
        rc.setSuccessful(false);
        throw new InvalidValueException (3);
    }

    @Override
    public IAvailability getAvailability () {
        IAvailability result = null;
        //if data source is connected
        if ((null != getDataStore ()) && isCommEstablished ())
        {
            try {
                // Only the presence of "SD" is checked, not its content.
                if (null != getDataStore ().readValue ("SD")) {
                    result = Availability.AVAILABLE;
                } else {
                    result = Availability.UNAVAILABLE;
                }
            }
            catch (InvalidDataIdentifierException e) {
                logger.warn(e);
                result = Availability.UNAVAILABLE;
            }
            catch (CommunicationException e) {
                logger.warn(e);
                result = Availability.UNAVAILABLE;
            }
        }
        else {
            result = Availability.UNAVAILABLE;
        }

        return result;
    }

    @Override
    public IAllowedValues getAllowedValues()
    {
        return null;
    }

    @Override
    public IFormatter getFormatter()
    {
        return null;
    }

}
