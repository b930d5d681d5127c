/*
 * Exposes a read-only integer from item "71" of the DataStore passed to the constructor. getValue
 * and getAvailability first call isCommEstablished, which reads item "UC", and read "71" only when
 * that check passes. getValue parses the text as an integer and turns every failure into a
 * CommunicationException code, while getAvailability turns failures into an unavailable status.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
* LowBatteryRuntime - low battery runtime reported by the UPS
*/

public class LowBatteryRuntime implements IDataObject {
    
    private static final int kNumberOfDecimalDigits = 2;
    
    private DataStore theDataStore;
    
    /**
    *  Constructor
    */
    public LowBatteryRuntime(DataStore aDataStore) {
        theDataStore = aDataStore;
    }

    /**
    *  Reads a data value from the DataSource.
    *  @return the value just read from the data object
    *  @throws CommunicationException if unable to access Data Source
    */
    public Object getValue() throws CommunicationException {
        Object value = null;
        if (theDataStore != null) {
            // The check runs twice, with a discarded read of "UC" between; a
            // CommunicationException from that read is caught below and becomes code 1.
            if (isCommEstablished()) {
                try {
                    theDataStore.readValue("UC");
                    if (isCommEstablished()) {
                        String tempResult = theDataStore.readValue("71");
                        if (tempResult == null) {
                            throw new CommunicationException(1);
                        }
                        try {
                            // Only plain decimal integer text parses: "45" gives 45, while "4.5"
                            // or "" throws NumberFormatException, reported here as code 1 and
                            // logged again by the CommunicationException catch below.
                            value = Integer.valueOf(tempResult);
                        }
                        catch (NumberFormatException ex) {
                            DEBUG.Log("StdPowerSource", ex.toString());
                            throw new CommunicationException(1);
                        }
                    }
                    else {
                        throw new CommunicationException(1);
                    }
                }
                catch (CommunicationException cex) {
                    DEBUG.Log("StdPowerSource", cex.toString());
                    throw new CommunicationException(1);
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
            // The SetResult is marked unsuccessful before the throw, so a caller that reads it
            // after catching the exception sees the failure; a null SetResult throws
            // NullPointerException instead.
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
                    // Only the presence of a reading is checked, not whether it parses, so this
                    // can report available while getValue fails with code 1.
                    String tempData = theDataStore.readValue("71");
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
        return new IntegerFormatter();
    }

    /**
    *  Returns boolean value indicating status of the serial/Ethernet communications
    */
    protected boolean isCommEstablished() {
        // theDataStore is used without a null check, so callers test it first, as getValue and
        // getAvailability do.
        boolean isOk = false;
        String status = null;
        try {
            status = theDataStore.readValue("UC");
            if (status != null) {
                // Only the text "1", case ignored, counts as established; null, any other text or
                // either caught exception gives false, while other runtime exceptions are not
                // caught.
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
