/*
 * Reads and writes a shutdown delay either for one outlet group or, when the outlet is null, for
 * the whole unit. getValue looks up the key from UPSLink.getOutletTurnOffDelayKey, parses it as
 * decimal and, at unit level, multiplies minutes by 60 so callers always get seconds. setValue
 * accepts either a SinglePSShutdownDelayValue, which is applied only when its IP address matches
 * the component's NMC address, or any object whose text parses as an int. It writes the delay in
 * hex, as whole minutes under the unit-level key or as seconds prefixed by the outlet number under
 * the group key. getAvailability checks the same key that getValue reads, and no formatter or
 * allowed values are provided.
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
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.SinglePSShutdownDelayValue;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.dataobjects.UPSLink;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourceShutdownDelay extends AbstractDataObject {
    private static final Logger logger = LogManager.getLogger (PowerSourceShutdownDelay.class);
    /**
     * A null outlet means unit level. It is fixed at construction and selects the read key, the
     * write key and whether minute/second conversion applies.
     */
    private Integer outlet;
    /**
     * Used only to compare its NMC address with the address carried by a
     * SinglePSShutdownDelayValue.
     */
    private PowerSourceComponent powerSource;
    /**
     * For example, a unit-level reading of 5 minutes is returned as 300 seconds.
     */
    private static final int kMinutesToSecondsConversion = 60;  // 1 minute = 60 seconds

    public PowerSourceShutdownDelay (PowerSourceComponent theComponent, DataStore theDataStore, Integer theOutlet) {
        super (theDataStore);
        this.outlet = theOutlet;
        this.powerSource = theComponent;
    }

    @Override
    public Object getValue() throws CommunicationException {
        Integer result = null;
        String rawStr = null;

        //if data source is connected
        if ((null != getDataStore ()) && isCommEstablished ()) {
            try {
                String dataIdentifier = UPSLink.getOutletTurnOffDelayKey (outlet);
                rawStr = getDataStore ().readValue (dataIdentifier);

                // The code 1 raised here is inside the try, so the catch below rethrows it as code
                // 3.
                if (null == rawStr) {
                    throw new CommunicationException (1);
                }

                // Parsed as decimal. With outlet 2 a raw "5" is returned as 5, and with a null
                // outlet the same "5" becomes 5 * 60 = 300.
                result = Integer.parseInt (rawStr, 10);

                if(outlet == null)
                    result *= kMinutesToSecondsConversion;   //convert minutes to seconds if it is ups level off

            }
            catch (Exception e) {
                logger.warn (e);
                throw new CommunicationException (3);
            }
        }
        else {
            throw new CommunicationException (1);
        }
        return result;
    }


    @Override
    public void setValue (Object value, SetResult rc) throws InvalidValueException, CommunicationException {
        logger.debug("setValue:" +  value );
        if (null == value)
        {
            // A null value counts as success and nothing is written to the store.
            rc.setSuccessful (true);   // nothing to be set here!!
            logger.debug("Received null, no set required");
        }
        else
        {
            if(value instanceof SinglePSShutdownDelayValue)
            {
                if ((null != getDataStore ()) && isCommEstablished ())
                {
                    // The case-insensitive address match gates the write. When the addresses
                    // differ, nothing is written and rc is not touched at all.
                    if(powerSource.getNMCAddressStr().equalsIgnoreCase(((SinglePSShutdownDelayValue)value).getIpAddress())){

                        // The delay is taken from the value's text, so a non-integer delay throws
                        // NumberFormatException straight to the caller.
                        int shutdownDelay = Integer.parseInt(((SinglePSShutdownDelayValue)value).getShutdownDelay().toString());

                        // rc is marked successful before writeValue is issued.
                        rc.setSuccessful (true);

                        String key = "macontrol1_maxctrl_shutdown_1=";
                        String val = "";

                        if(outlet != null)
                        {
                            key = "macontrol1_maxctrl_shutdowngroup=";
                            val = outlet + ",";
                        }
                        else
                        {
                            // Integer division truncates. 125 seconds becomes 2 minutes and is
                            // written as hex "2", and 59 seconds becomes 0.
                            shutdownDelay = shutdownDelay / kMinutesToSecondsConversion;  //convert seconds to minutes if it is at ups level
                        }
                        // For outlet 1 with 90 seconds, val is "1," plus hex "5a", giving "1,5a".
                        // At unit level 600 seconds becomes 10 minutes, written as "a".
                        val = val + Integer.toHexString (shutdownDelay);
                        getDataStore ().writeValue (key, val);
                        logger.trace("setting the outlet Single");
                    }
                }
                else
                {
                    rc.setSuccessful (false);
                }
            }
            else{
                // The value's text is parsed before the connection check, so malformed input
                // throws NumberFormatException even while disconnected.
                int shutdownDelay = Integer.parseInt(value.toString());

                if ((null != getDataStore ()) && isCommEstablished ())
                {
                    // This branch applies to any non-null value that is not a
                    // SinglePSShutdownDelayValue, with no address check. The key and encoding
                    // rules match the branch above.
                    rc.setSuccessful (true);

                    String key = "macontrol1_maxctrl_shutdown_1=";
                    String val = "";

                    if(outlet != null)
                    {
                        key = "macontrol1_maxctrl_shutdowngroup=";
                        val = outlet + ",";
                    }
                    else
                    {
                        shutdownDelay = shutdownDelay / kMinutesToSecondsConversion;  //convert seconds to minutes if it is at ups level
                    }
                    val = val + Integer.toHexString (shutdownDelay);
                    getDataStore ().writeValue (key, val);
                    logger.trace("setting the outlet string");
                }
                else
                {
                    rc.setSuccessful (false);
                }
            }
        }
    }

    @Override
    public IAvailability getAvailability ()
    {
        IAvailability result = null;
        //if data source is connected
        if ((null != getDataStore ()) && isCommEstablished ()) {
            try {
                // Only InvalidDataIdentifierException and CommunicationException are mapped to
                // UNAVAILABLE below; any other exception propagates to the caller.
                String dataIdentifier = UPSLink.getOutletTurnOffDelayKey (outlet);
                if (null != getDataStore ().readValue (dataIdentifier)) {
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
    public IAllowedValues getAllowedValues() {
        return null;
    }

    @Override
    public IFormatter getFormatter() {
        // No formatter is supplied for this value.
        return null;
    }
}
