package com.meldevo.m11.components.stdpowersource.dataobjects.identification;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.formatters.StringFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read-only object for any packet key given at construction; a missing value is reported as "NA"
 * instead of an error.
 */
public class ReadOnlyOptionalValue extends AbstractDataObject {

    private static final Logger logger = LogManager.getLogger(ReadOnlyOptionalValue.class);
    /**
     * Set once in the constructor and used unchanged for every read; it is not checked for null
     * here.
     */
    private String packetKey;

    /**
     * Constructs an object to represent the value.
     * @param dataStore The data store to use for access.
     * @param packetKeyName The unique name for the packet to read
     */
    public ReadOnlyOptionalValue(DataStore dataStore, String packetKeyName) {
        super(dataStore);
        packetKey = packetKeyName;
    }

    /**
     * Reads the current value from the device
     * @return The current value of the package object, or "NA" if the device has none.
     * @throws CommunicationException - if there is a problem communicating to the power device to read the value
     */
    @Override
    public Object getValue() throws CommunicationException {
        String current = null;
        if((getDataStore() != null) && isCommEstablished()) {
               try {
                // A null read becomes "NA", so, unlike the fixed-key objects, a missing value is
                // not an error; only exceptions are.
                current = StringUtils.defaultString(getDataStore().readValue(packetKey), "NA");
            }
            catch (Exception re) {
                logger.warn(re);
                throw new CommunicationException(3);
                }
            }
        else {
               // Code 1 is thrown only when there is no store or no established link.
               throw new CommunicationException(1);
               }
           return current;
    }

    /**
     * Attempts to set the read-only value to some desired value. This method always fails

     * @param value The desired value of the object
     * @param setResult The result of an "set" request. Sets the result.
     * @throws CommunicationException - if there is a problem communicating to the power device to set the value
     * @throws InvalidValueException - always throws this exception because value is read-only
     */
    @Override
    public void setValue(Object value, SetResult setResult) throws InvalidValueException, CommunicationException {
        setResult.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    /**
     * Gets the current availability of the package object.
     * @return  - AVAILABLE whenever communication with the power device is established,
     * since a missing value is reported as "NA"; otherwise UNAVAILABLE.
     */
    @Override
    public IAvailability getAvailability() {
        IAvailability availability=null;
        if((getDataStore() != null) && isCommEstablished()) {
            // No read is made here: with the store present and the link up this is always
            // AVAILABLE, because a null read would come back as "NA".
            availability = Availability.AVAILABLE;
            }
        else{
            availability = Availability.UNAVAILABLE;
        }
        return availability;
        }

    /**
     * @return null, This object does not have allowed values because value is read-only..
     */
    @Override
    public IAllowedValues getAllowedValues() {
        return null;
    }

    /**
     * Get the formatter attached to this object
     * @return The formatter attached to this object
     */
    @Override
    public IFormatter getFormatter() {
        return new StringFormatter();
    }

}
