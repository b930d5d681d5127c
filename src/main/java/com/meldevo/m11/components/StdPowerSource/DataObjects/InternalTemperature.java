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
* InternalTemperature - Temperature of a device inside the Power Source
*/

public class InternalTemperature implements IDataObject {
    
    /**
     * Null is accepted here; every method then throws or reports unavailable instead of reading.
     */
    private DataStore theDataStore;
    
    /**
    *  Constructor
    */
    public InternalTemperature(DataStore aDataStore) {
        theDataStore = aDataStore;
    }

    /**
    *  Reads a data value from the DataSource.
    *  @return the value just read from the data object
    *  @throws CommunicationException if unable to access Data Source
    */
    public Object getValue() throws CommunicationException {
        // Every path either sets a Float or throws, so null is never returned.
        Object value = null;
        if (theDataStore != null) {
            if (isCommEstablished()) {
                try {
                    // The catch below also takes the CommunicationException thrown for a null or
                    // unparsable reading, so callers see code 3 in those cases, not 1.
                    String tempResult = theDataStore.readValue("43");
                    if (tempResult == null) {
                        throw new CommunicationException(1);
                    }
                    try {
                        // Float.valueOf ignores surrounding whitespace and accepts decimals, so "
                        // 23.5" gives 23.5f.
                        value = Float.valueOf(tempResult);
                    }
                    catch (NumberFormatException ex) {
                        DEBUG.Log("StdPowerSource", ex.toString());
                        throw new CommunicationException(1);
                    }
                }
                catch (Exception ex) {
                    DEBUG.Log("StdPowerSource", ex.toString());
                    throw new CommunicationException(3);
                }
            }
            else {
                throw new CommunicationException(1);
            }
        }
        else {
            throw new CommunicationException(1);
        }
        return value;
    }

    /**
    *  Not supported
    *  @throws InvalidValueException
    */
    public void setValue(Object value, SetResult theSetResult)
    throws InvalidValueException, CommunicationException {
            // The result is marked failed before throwing, so theSetResult must not be null.
            theSetResult.setSuccessful(false);
            throw new InvalidValueException(3);
    }

    /**
    *  Establish whether this data is available
    *  @return Availability status of this data
    */
    public IAvailability getAvailability() {
        Availability theAvailability = null;
        
        if (theDataStore != null) {
            if (isCommEstablished()) {
                try {
                    // Only checks that item 43 reads non-null; a non-numeric reading still shows
                    // as available while getValue fails.
                    String tempData = theDataStore.readValue("43");
                    if (tempData != null) {
                        theAvailability = new Availability(true);
                    }
                    else {
                        theAvailability = new Availability(false);
                    }
                }
                catch(Exception e) {
                    theAvailability = new Availability(false);
                }
            }
            else {
                theAvailability = new Availability(false);
            }
        }
        else {
            theAvailability = new Availability(false);
        }
        return theAvailability;
    }
    
    /**
    *  Returns the list of values that this data can take.
    *  This is as yet unimplemented, and currently returns null.
    */
    public IAllowedValues getAllowedValues() {
        return null;
    }
    
    /**
    *  Get the formatter.
    *  @return the formatter associated with this data object
    */
    public IFormatter getFormatter() {
        // A new formatter is built on every call.
        return new TemperatureFormatter();
    }

    /**
    *  Returns boolean value indicating status of the serial/Ethernet communications
    */
    protected boolean isCommEstablished() {
        boolean isOk = false;
        String status = null;
        try {
            // Only "1" counts as connected; null, any other text or either caught exception gives
            // false. theDataStore must be non-null, which every caller checks first.
            status = theDataStore.readValue("UC");
            if (status != null) {
                if (status.equalsIgnoreCase("1")) {
                    isOk = true;
                }
            }
        }
        catch (CommunicationException ce) {
            isOk = false;
        }
        catch (InvalidDataIdentifierException e) {
            isOk = false;
        }
        return isOk;
    }
}
