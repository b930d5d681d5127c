/*
 * Reports the bypass contactor as 2 (closed) or 1 (open), read-only. getValue first reads register
 * "05" and decides from bits 8 and 9. Only when that read returns null does it fall back to
 * register "38" and decide from bit 6. Both registers are parsed as hexadecimal text.
 * getAvailability looks only at "38", so availability and getValue can depend on different
 * registers. Writes are always refused, and no formatter or allowed-values list is given.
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

public class BypassContactorStatus extends AbstractDataObject {

    static private final Logger logger = LogManager.getLogger(BypassContactorStatus.class);

    public BypassContactorStatus(DataStore aDataStore) {
        super(aDataStore);
    }

    @Override
    public Object getValue() throws CommunicationException {
    	Object result = null;
        
        if (getDataStore() != null && isCommEstablished()) {
            try {
                // Declared outside the inner try so the fallback check below can tell whether
                // register "05" returned anything.
                String bypass_contactor = null;
                try {
                    bypass_contactor = getDataStore().readValue("05");
                    if (bypass_contactor != null) {
                        // This is a hex parse: "0100" gives 256 and "0300" gives 768.
                        int reg_value = Integer.parseInt(bypass_contactor, 16);
            
                        // Either bit alone is enough to report closed; the contactor is open only
                        // when both are clear.
                        if( BitField.isBitSet(reg_value, 8) ||
                            BitField.isBitSet(reg_value, 9)) {
                            result = 2; //Closed contactor
                        } else result = 1; //Open contactor
                    }
                } catch (Exception e) {
                    logger.warn(e);
                    throw new CommunicationException(3);
                } 
                
                // Fall back to the trip register when register 05 gives no value
                if (bypass_contactor == null) {
                    String trip_register = getDataStore().readValue("38");
                    // With both registers empty there is nothing to decide from; the outer catch
                    // turns this into code 3.
                    if (trip_register == null) {
                        throw new CommunicationException(1);
                    }

                    int tr_value = Integer.parseInt(trip_register, 16);
            
                    if( BitField.isBitSet(tr_value, 6)) {
                        result = 2; //Closed contactor
                    } else result = 1; //Open contactor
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
        // The result is marked unsuccessful before the throw, so callers that inspect aResult also
        // see the refusal.
        aResult.setSuccessful(false);
        throw new InvalidValueException(3);
    }

    @Override
    public IAvailability getAvailability() {
    	IAvailability result = null;
        
        if (getDataStore() != null && isCommEstablished()) {
            try {
                // Availability is tied to the fallback register "38", not to "05", which getValue
                // tries first.
                String trip_register = getDataStore().readValue("38");

                if (trip_register != null) {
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
