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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This object represents a read-only 'PowerSourceIdentifier' value from the power device.
 * <p>
 * <p>
 * Typical usage:
 * </p>
 * <blockquote><pre>
 * omahaStack.addNewDataSource("Power", POWER_SOURCE_IDENTIFIER, new PowerSourceIdentifier(powerSourceObj));
 * </pre></blockquote>
 */
public class PowerSourceIdentifier extends AbstractDataObject {

    private static final Logger logger = LogManager.getLogger(PowerSourceIdentifier.class);

    /**
     * Constructs an object to represent the built-in 'PowerSourceIdentifier' value.
     * @param dataStore The data store to use for access.
     */
    public PowerSourceIdentifier(DataStore dataStore) {
        super(dataStore);
    }

    /**
     * Reads the current value from the device
     * @return The current value of the package object.
     * @throws CommunicationException - if there is a problem communicating to the power device to read the value
     */
    @Override
    public Object getValue() throws CommunicationException {
        String current = null;
        // With a null store or no link, no read is attempted and code 1 is thrown directly.
        if((getDataStore() != null) && isCommEstablished()) {
            try {
                // Reads packet "63"; getAvailability must read the same key to stay consistent.
                current = getDataStore().readValue("63");
                // A null read becomes code 1, which the catch below turns into code 3.
                if(current == null) {
                    throw new CommunicationException(1);
                }
            }
            catch (Exception re) {
                logger.warn(re);
                throw new CommunicationException(3);
            }
        }
        else {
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
        // Failure is recorded in setResult before the exception so both signals agree.
        setResult.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    /**
     * Gets the current availability of the package object.
     * @return  - The current availability of the object. If it is AVAILABLE, then
     * an attempt to access it should be successful (it returns AVAILABLE because
     * the read was successful). If it is UNAVAILABLE, then accessing it should fail
     * for some reason (e.g. communication failure). It returns UNAVAILABLE because
     * there was an exception while trying to get results of the read request.
     */
    @Override
    public IAvailability getAvailability() {
        IAvailability availability=null;
        if((getDataStore() != null) && isCommEstablished()) {
            try {
                // Same guard and key as getValue, so AVAILABLE means a getValue call made now
                // would have returned a value.
                if(getDataStore().readValue("63") != null) {
                    availability = Availability.AVAILABLE;
                }
                else {
                    availability = Availability.UNAVAILABLE;
                }
            }
            catch (Exception e) {
                availability = Availability.UNAVAILABLE;
            }
        }
        else{
            availability = Availability.UNAVAILABLE;
        }
        return availability;
    }

    /**
     * Gets the allowed values for the data source.
     * @return null, This object does not have allowed values because value is read-only.
     */
    @Override
    public IAllowedValues getAllowedValues() {

        return null;
    }

    /**
     * Gets the formatter attached to this object
     * @return The formatter attached to this object
     */
    @Override
    public IFormatter getFormatter() {
        return new StringFormatter();
    }

}
