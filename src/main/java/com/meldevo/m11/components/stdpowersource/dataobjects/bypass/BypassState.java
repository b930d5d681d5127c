/*
 * Turns register "7E" into a read-only bypass state code: 3 when bypass is not available, 4 for
 * preventative bypass active, and 1 when bypass is available. If register "05" returns data with
 * bit 11 set, the code is forced to 3 whatever the state bits say. Availability depends only on
 * "7E" reading non-null. Writes always fail, and no formatter or allowed-values list is given.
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

public class BypassState extends AbstractDataObject {
    
    static private final Logger logger = LogManager.getLogger(BypassState.class);

    public BypassState(DataStore aDataStore) {
        super(aDataStore);
    }
    
    @Override
    public Object getValue() throws CommunicationException {
    	Object result = null;
        
        if (getDataStore() != null && isCommEstablished()) {
            try {
                String state_register = getDataStore().readValue("7E");
                // As in the other readers, this exception is caught below and reaches callers as
                // code 3.
                if (state_register == null) {
                    throw new CommunicationException(1);
                }
                // Logs the raw register text at info level on every successful read.
                logger.info(">> ~ :" + state_register);
                // This is a hex parse, so "0010" gives 16.
                int sr_value = Integer.parseInt(state_register, 16);
            
                // Any of bits 1, 2 or 3 outranks bit 4, so with bits 2 and 4 both set the state is
                // 3, not 4.
                if( BitField.isBitSet(sr_value, 1) ||
                    BitField.isBitSet(sr_value, 2) ||
                    BitField.isBitSet(sr_value, 3)) {
                    result = 3; //Bypass not available
                } else if( BitField.isBitSet(sr_value, 4)) {
                    result = 4; //Preventative Bypass Active
                } else result = 1; //Bypass available
                
                // This is read last so its bit 11 can override even the preventative or available
                // result. A null read leaves the earlier result unchanged.
                String abnormal_register = getDataStore().readValue("05");
                if (abnormal_register != null) {
                    int ar_value = Integer.parseInt(abnormal_register, 16);
                    if(BitField.isBitSet(ar_value, 11)) {
                        result = 3;
                    }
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
        // Writing is refused, and aResult is marked unsuccessful before the exception so callers
        // can check either.
        aResult.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    @Override
    public IAvailability getAvailability() {
    	IAvailability result = null;
        
        if (getDataStore() != null && isCommEstablished()) {
            try {
                String state_register = getDataStore().readValue("7E");

                if (state_register != null) {
                    result = Availability.AVAILABLE;
                } else {
                    result = Availability.UNAVAILABLE;
                }
            } catch (Exception e) {
                // A failed read is reported as unavailable instead of being passed on.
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
        return null;
    }    
}
