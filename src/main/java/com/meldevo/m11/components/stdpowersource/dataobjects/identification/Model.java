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
 * This object represents a read-only 'Model' value from the power device.
 * <p>
 * <p>
 * Typical usage:
 * </p>
 * <blockquote><pre>
 * omahaStack.addNewDataSource("Power", "Model", new Model(stdPowerSourceObj));
 * </pre></blockquote>
  */
public class Model extends AbstractDataObject {

    private static final Logger logger = LogManager.getLogger(Model.class);

    /**
     * Constructs an object to represent the built-in 'Model' value.
     * @param dataStore The data store to use for access.
     */
    public Model(DataStore dataStore) {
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
           // Guard shared with getAvailability; without the store or an established link the read
           // is skipped and code 1 is thrown.
           if((getDataStore() != null) && isCommEstablished()) {
               try {
                // Reads packet "01"; getAvailability must use the same key.
                current = getDataStore().readValue("01");
                   // Code 1 here does not reach the caller, because the catch below converts it to
                   // code 3.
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
        setResult.setSuccessful(false);
        // Thrown with no code, unlike the objects that pass 3.
        throw new InvalidValueException();
    }

    /**
     * Gets the current availability of the data source.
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
              // A non-null read of "01" is the only way to get AVAILABLE.
              if(getDataStore().readValue("01") != null) {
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
     * Gets the allowed values for the data object.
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
