/*
 * Derives a read-only bypass reason code from register "7E", which register "05" can override.
 * getValue tests the state-register bits in a fixed priority order, then forces the load-fault
 * code 3 if bit 11 of "05" is set. Availability depends only on "7E" being readable. Both
 * registers are hex text; writes always fail, and there is no formatter or allowed-values list.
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

public class BypassReason extends AbstractDataObject {
    
    static private final Logger logger = LogManager.getLogger(BypassReason.class);

    public BypassReason (DataStore aDataStore) {
        super(aDataStore);
    }
    
    @Override
    public Object getValue() throws CommunicationException {
    	Object result = null;
        
        if (getDataStore() != null && isCommEstablished()) {
            try {
                String state_register = getDataStore().readValue( "7E");
                // A missing state register is fatal, but the outer catch reports it as code 3, not
                // 1.
                if (state_register == null) {
                    throw new CommunicationException(1);
                }

                int sr_value = Integer.parseInt(state_register, 16);
            
                // The order sets the priority. With bits 1 and 2 both set the result is 3, not 2,
                // and bit 5 counts only when bits 1 and 2 are clear. Code 4 is never produced
                // here.
                if( BitField.isBitSet(sr_value, 1)) {
                    result = 3; //Load fault
                } else if( BitField.isBitSet(sr_value, 2)) {
                    result = 2; //Overload
                } else if( BitField.isBitSet(sr_value, 5)) {
                    result = 5; //afm_trip
                } else result = 1; //Unknown reason
                
                // This is read after the state register so it can override whatever was chosen
                // above. For example, state bit 2 gives 2, and bit 11 set in "05" then turns it
                // into 3.
                String abnormal_register = getDataStore().readValue("05");
                // A null "05" is not an error, and the state-register result stands. A non-hex
                // "05", however, throws and ends the call with code 3, dropping the result already
                // computed.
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
        // Writing is refused, and aResult is marked unsuccessful first so callers checking it also
        // see the failure.
        aResult.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    @Override
    public IAvailability getAvailability() {
    	IAvailability result = null;
        
        if (getDataStore() != null && isCommEstablished()) {
            try {
                String state_register = getDataStore().readValue("7E");

                // Only "7E" decides availability; register "05" is not checked here.
                if (state_register != null) {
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
        return null;
    }
    
}
