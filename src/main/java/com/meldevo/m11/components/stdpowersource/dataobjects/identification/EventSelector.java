package com.meldevo.m11.components.stdpowersource.dataobjects.identification;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.omaha.BitmaskUtils;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read-only data object backed by the "EM" packet, whose raw value is passed through
 * BitmaskUtils.validateBitmask before it is returned.
 */
public class EventSelector extends AbstractDataObject {

    private static final Logger logger = LogManager.getLogger(EventSelector.class);

    /**
     * Constructs an object to represent the built-in 'Error Code Select' value.
     * @param dataStore The data store to use for access.
     */
    public EventSelector(DataStore dataStore) {
        super(dataStore);
    }

    /**
     * Reads the current value from the device
     * @return The current value of the package object.
     * @throws CommunicationException if there is a problem communicating to the power device to read the value
     */
    @Override
    public Object getValue() throws CommunicationException, InvalidValueException {
           String num = null;
           if((getDataStore() != null) && isCommEstablished()) {
               try {
                   // The read result is validated as a bitmask; a null from validation is treated
                   // the same as a failed read.
                   num= BitmaskUtils.validateBitmask(getDataStore().readValue("EM"));
                   if(num== null) {
                       throw new CommunicationException(1);
                   }

               }
               catch (CommunicationException re) {
                   throw new CommunicationException(1);
               }
               catch (InvalidDataIdentifierException re) {
                   logger.warn(re);
                   throw new CommunicationException(3);
               }
           }
           else {
               throw new CommunicationException(1);
           }
           return num;
    }

    /**
     * Attempts to set the read-only value to some desired value. This method always throws
     * an exception.
     * @param value The desired value of the object
     * @throws CommunicationException if there is a problem communicating to the power device to set the value
     * @throws InvalidValueException always throws because the object is read-only
     */
    @Override
    public void setValue(Object value, SetResult setResult) throws InvalidValueException, CommunicationException {
        setResult.setSuccessful(false);
        // Thrown with no code, unlike the objects that pass 3.
        throw new InvalidValueException();
    }

    /**
     * Queries the current availability of the object
     * @return The current availability of the object. If it is AVAILABLE, then
     * an attempt to access it should be successful (it won't throw an exception).
     * If it is UNAVAILABLE, then accessing it should fail for some reason
     * (e.g. communication failure).
     */
    @Override
    public IAvailability getAvailability() {
         IAvailability avail = null;

         if((getDataStore() != null) && isCommEstablished()) {
                try {
                    // Availability applies the same bitmask validation as getValue, so a value
                    // that reads but fails validation reports UNAVAILABLE.
                    if ( BitmaskUtils.validateBitmask(getDataStore().readValue("EM")) != null){
                        avail = Availability.AVAILABLE;
                    }
                    else {
                        avail = Availability.UNAVAILABLE;
                    }
                }
                catch (CommunicationException ce) {
                    avail = Availability.UNAVAILABLE;
                }
                catch (InvalidDataIdentifierException ce) {
                    avail = Availability.UNAVAILABLE;
                }
            }
            else {
                avail = Availability.UNAVAILABLE;
            }
            return avail;
    }

    /**
     * @return null, This object does not have allowed values because value is read-only..
     */

    @Override
    public IAllowedValues getAllowedValues() {
        return null;
    }

    /**
     * @return null, no formatter is attached to this object.
     */
    @Override
    public IFormatter getFormatter() {
        // No formatter, so callers must handle a null formatter for this object.
        return null;
    }

}
