package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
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
import com.meldevo.m11.debug.M11Debug;

/**
* LoadCapabilityStatus - the status of the load capability.
* The values are:
* 
* Normal (1)         indicates that load capability conditions
*                    are normal;
* reducedLoad (2)    indicates that load capability conditions
*                    are reduced
*/
public class LoadCapabilityStatus implements IDataObject {
    
    private DataStore theDataStore;
    
    /**
    *  Constructor
    */
    public LoadCapabilityStatus(DataStore aDataStore) {
        theDataStore = aDataStore;
    }

    /**
    *  Reads a data value from the DataSource
    *  @return the value just read from the data object
    *  @throws CommunicationException if unable to access Data Source
    */
    public Object getValue() throws CommunicationException {
        // Returns null, rather than throwing, when the store is null, the UC check fails or item
        // 05 reads null; callers must handle a null value.
        Object value = null;
        if (theDataStore != null) {
            if (isCommEstablished()) {
                try {
                    String tempResult = theDataStore.readValue("05");
                    if (tempResult != null) {
                        // The reading is parsed as hex, so "10" is 16. The result is 2 when
                        // BitField.isBitSet(value, 4) is true, otherwise 1, matching the codes in
                        // the class comment. A non-hex reading is reported as code 3.
                        if (BitField.isBitSet(Integer.parseInt(tempResult,16),4L)) {
                            value = new Integer(2);		// reducedLoad
                        }
                        else {
                            value = new Integer(1);		// Normal
                        }
                    }
                }
                catch (Exception ex) {
                    if (M11Debug.Development) {
                        M11Debug.log(ex.toString());
                    }
                    throw new CommunicationException(3);
                }
            }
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
                    // Only a null check; a non-hex reading is still reported available although
                    // getValue then throws.
                    String czoneData = theDataStore.readValue("05");
                    if (czoneData != null) {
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
