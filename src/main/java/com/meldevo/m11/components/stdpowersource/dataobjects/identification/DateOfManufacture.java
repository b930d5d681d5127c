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
import com.meldevo.m11.components.stdpowersource.formatters.DateFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This object represents a read-only 'Date of Manufacture' value from the power device.
 * <p>
 * <p>
 * Typical usage:
 * </p>
 * <blockquote><pre>
 * omahaStack.addNewDataSource("Power", "Date of Manufacture", new DateOfManufacture(stdPowerSourceObj));
 * </pre></blockquote>
 */
public class DateOfManufacture extends AbstractDataObject {

    private static final Logger logger = LogManager.getLogger(DateOfManufacture.class);

    /**
     * Constructs an object to represent the built-in 'Date of Manufacture' value.
     * @param dataStore The data store to use for access.
     */
    public DateOfManufacture(DataStore dataStore) {
        super(dataStore);
    }

    /**
     * Reads the current value from the device
     * @return The current value of the package object.
     * @throws CommunicationException - if there is a problem communicating to the power device to read the value
     */
    @Override
    public Object getValue() throws CommunicationException {
        // Starts null so that every path either assigns it or throws; the method never returns
        // null to the caller.
        String current = null;
        // Both conditions are checked before any read, so a missing data store or a link that is
        // not up fails fast as code 1 without touching the device.
        if((getDataStore() != null) && isCommEstablished()) {
               try {
                // A null read is turned into code 1 here, but the catch below also catches that
                // exception and rethrows it as code 3, so callers see 3 for a null read.
                current = getDataStore().readValue("6D");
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
     * Attempts to set the read-only value to some desired value.  This method always fails

     * @param value - The desired value of the object
     * @throws CommunicationException - if there is a problem communicating to the power device to set the value
     * @throws InvalidValueException - always throws this exception because value is read-only
     */
    @Override
    public void setValue(Object value, SetResult setResult) throws InvalidValueException, CommunicationException {
        // The result is marked unsuccessful before throwing, so callers that only inspect
        // setResult still see the failure.
        setResult.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    /**
     *Returns Availability to indicate validity of data object.
     *
     * @return  - The current availability of the object. If it is AVAILABLE, then
     * an attempt to access it should be successful (it returns AVAILABLE because
     * the read was successful). If it is UNAVAILABLE, then accessing it should fail
     * for some reason (e.g. communication failure). It returns UNAVAILABLE because
     * there was an exception while trying to get results of the read request.
     */

    @Override
    public IAvailability getAvailability() {
        IAvailability availability=null;
        // Uses the same guard and the same "6D" read as getValue, so AVAILABLE means a getValue
        // call made now would have returned a value.
        if((getDataStore() != null) && isCommEstablished()) {
            try {
              if(getDataStore().readValue("6D") != null) {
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
     * @return null (Getter method for AllowedValues), This object does not have allowed values because value is read-only..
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
        // A new formatter is created on every call rather than shared.
        return new DateFormatter();
    }

}
