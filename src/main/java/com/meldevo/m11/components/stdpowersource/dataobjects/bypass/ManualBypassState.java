/*
 * Reads the manual bypass state as an integer code for a read-only data object. getValue needs a
 * data store and established communication, decodes register "7E" as hex to pick 5 or 6 from bit
 * 5, then reads "05" and may replace that with 3. getAvailability looks only at whether "7E" reads
 * non-null, so it can report available while getValue still fails on a bad "05". setValue always
 * refuses.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.bypass;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
import com.meldevo.m11.components.stdpowersource.DataStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manual bypass state from register "7E" bit 5 (5 active, else 6), which register "05" bit 11 can
 * override to 3.
 */
public class ManualBypassState extends AbstractDataObject {
    
    static private final Logger logger = LogManager.getLogger(ManualBypassState.class);

    public ManualBypassState(DataStore aDataStore) {
        super(aDataStore);
    }
    
    @Override
    public Object getValue() throws CommunicationException {
    	// Either set to 5, 6 or 3 inside the try or left unreturned by a throw, so a normal return
    	// is never null.
    	Object result = null;
        
        // Without a store or communication, no register is read and code 1 is thrown.
        if (getDataStore() != null && isCommEstablished()) {
            try {
                String state_register = getDataStore().readValue("7E");
                if (state_register == null) {
                    throw new CommunicationException(1);
                }
                // Logs the raw "7E" text at info level on every read.
                logger.info(">> ~ :" + state_register);
                // Parsed as hexadecimal, so "1F" is 31; non-hex text throws NumberFormatException.
                int sr_value = Integer.parseInt(state_register, 16);
            
                // "20" is 32, bit 5 set, so the result is 5; "00" gives 6.
                if( BitField.isBitSet(sr_value, 5)) {
                    result = 5; //Manual bypass active
                } else result = 6; //Manual bypass available
                
                // Must stay after the "7E" decision so that the override to 3 wins; a null read
                // leaves 5 or 6.
                String abnormal_register = getDataStore().readValue("05");
                if (abnormal_register != null) {
                    // "0800" is 2048 with bit 11 set, so the override applies; "0400" (1024, bit
                    // 10) leaves the result alone.
                    int ar_value = Integer.parseInt(abnormal_register, 16);
                    if(BitField.isBitSet(ar_value, 11)) {
                        result = 3;
                    }
                }
            } catch (Exception e) {
                // Parse and read failures, and the code 1 for a null "7E", all become code 3.
                logger.warn(e);
                throw new CommunicationException(3);
            }            
        } else {
            // Code 1 here is kept apart from the code 3 that any failure during reading produces.
            throw new CommunicationException(1);
        }          

        return result;        
    }

    @Override
    public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException {
        aResult.setSuccessful(false);
        // Not writable; the result is flagged unsuccessful before throwing.
        throw new InvalidValueException(3);
    }

    @Override
    public IAvailability getAvailability() {
    	IAvailability result = null;
        
        if (getDataStore() != null && isCommEstablished()) {
            try {
                // Only "7E" decides availability; "05" is not consulted.
                String state_register = getDataStore().readValue("7E");

                if (state_register != null) {
                    result = Availability.AVAILABLE;
                } else {
                    result = Availability.UNAVAILABLE;
                }
            } catch (Exception e) {
                // Never throws; a read exception just makes the object unavailable.
                result = Availability.UNAVAILABLE;
            }
        } else {
            result = Availability.UNAVAILABLE;
        }          

        return result;
    }

    @Override
    public IAllowedValues getAllowedValues() {
        // No allowed-value set, matching a value that cannot be written.
        return null;
    }

    @Override
    public IFormatter getFormatter() {
        return null;
    }    
}
