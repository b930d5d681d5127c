/*
 * Exposes the battery count held in the data store as a read-only Integer value. getValue and
 * getAvailability each do their own read of register "3E", and only when a data store is set and
 * isCommEstablished() is true. getValue parses the text as a decimal integer, while
 * getAvailability only checks that the read returned something. Writes are always refused, and
 * values are shown through an IntegerFormatter.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.battery;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NumberOfBatteries extends AbstractDataObject {
    
    static private final Logger logger = LogManager.getLogger(NumberOfBatteries.class);

    public NumberOfBatteries (DataStore aDataStore) {
        super(aDataStore);
    }
    
    @Override
    public Object getValue() throws CommunicationException {
    	Object result = null;
        
        if (getDataStore() != null && isCommEstablished()) {
            try {
                // Each call reads the store again; this object keeps no copy of the value.
                String number_batts = getDataStore().readValue( "3E");
                if (number_batts == null) {
                    throw new CommunicationException(1);
                }

                try {
                    // This is a decimal parse, so "2" gives 2 and hex text such as "0A" fails.
                    result = Integer.valueOf(number_batts);
                } catch ( NumberFormatException e ) {
                    logger.warn(e);
                    throw new CommunicationException(1);  
                }            
            } catch (Exception e) {
                logger.warn(e);
                throw new CommunicationException(3);
            }
        } else {
            throw new CommunicationException(1);
        }          

        return result;        
    }

    @Override
    public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException {
        // The result is marked unsuccessful before the throw, so a caller that checks aResult
        // instead of the exception still sees the failure.
        aResult.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    @Override
    public IAvailability getAvailability() {
    	IAvailability result = null;
        
        if (getDataStore() != null && isCommEstablished()) {
            try {
                String number_batts = getDataStore().readValue("3E");

                // A non-null read is enough to count as available, even if getValue could not
                // parse that value.
                if (number_batts != null) {
                    result = Availability.AVAILABLE;
                } else {
                    result = Availability.UNAVAILABLE;
                }
            } catch (Exception e) {
                result = Availability.UNAVAILABLE;
            }
        } else {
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
        return new IntegerFormatter();
    }
    
}
