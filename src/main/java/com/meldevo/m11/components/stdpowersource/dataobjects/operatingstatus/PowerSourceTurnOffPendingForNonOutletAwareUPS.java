/*
 * Probes the turn-off-pending entries keyed through UPSLink for outlets 0 to 3, in order. The
 * first entry that reads as non-null stops the search with Boolean.FALSE, and TRUE is returned
 * only when all four read as null. The entry contents are never parsed; only their presence
 * matters. getAvailability instead reports AVAILABLE only when all four entries are present. Both
 * methods store the current outlet in the instance field outlet while looping. A missing store or
 * lost connection throws code 1, and read failures throw code 3. Writes are always refused.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.dataobjects.UPSLink;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourceTurnOffPendingForNonOutletAwareUPS extends AbstractDataObject {
    private static final Logger logger = LogManager.getLogger (PowerSourceTurnOffPendingForNonOutletAwareUPS.class);
    /**
     * Scratch field overwritten on each loop pass by getValue and getAvailability. After getValue
     * it holds the outlet where the search stopped and is used in the debug log.
     */
    private Integer outlet;

    public PowerSourceTurnOffPendingForNonOutletAwareUPS (DataStore dataStore) {
        super (dataStore);
    }

    @Override
    public Object getValue() throws CommunicationException {
        Boolean result = null;
        String rawStr = null;
        String adapter = null;

        //if data source is connected
        if ((null != getDataStore ()) && isCommEstablished ()) {
            try {
                for(int outletId = 0; outletId < 4; outletId++){
                    this.outlet = outletId;
                    logger.debug("getValue for outlet" + outlet);
                    String dataIdentifier = UPSLink.getOutletTurnOffPendingKey (outlet);
                    rawStr  = getDataStore ().readValue (dataIdentifier);
                    // Example: outlet 0 reads null and outlet 1 reads "0", so the result is FALSE
                    // and the loop stops at outlet 1. If all four read null, the result is TRUE
                    // and outlet is left at 3.
                    if(rawStr != null){
                        result = Boolean.FALSE;
                        break;
                    }
                    else{
                        result = Boolean.TRUE;
                    }
                }
            }
            catch (Exception e) {
                // Any exception while reading, including an invalid key from UPSLink, is reported
                // as code 3.
                logger.warn (e);
                throw new CommunicationException (3);
            }
        }
        else {
            // Code 1 is thrown only when the store is missing or not connected.
            throw new CommunicationException (1);
        }
        logger.debug("Adapter: " + adapter + ", outlet: " + outlet + " is shutting down: " + result);
        return result;
    }


    @Override
    public void setValue(Object value, SetResult rc) throws InvalidValueException, CommunicationException{
        rc.setSuccessful(false);
        throw new InvalidValueException (3);
    }

    @Override
    public IAvailability getAvailability ()
    {
        IAvailability result = null;
        Map values = new HashMap();
        
        //if data source is connected
        if ((null != getDataStore ()) && isCommEstablished ()) {
            try {
                // If a read throws, the loop stops. Earlier outlets stay in the map and the result
                // is UNAVAILABLE.
                for(int outletId = 0; outletId < 4; outletId++){
                    this.outlet = outletId;
                    String dataIdentifier = UPSLink.getOutletTurnOffPendingKey (outlet);
                    if (null != getDataStore ().readValue (dataIdentifier)) {
                        result = Availability.AVAILABLE;
                    } else {
                        result = Availability.UNAVAILABLE;
                    }  
                    // Stored as text so the final scan can compare against
                    // Availability.UNAVAILABLE.toString().
                    values.put(outlet, result.toString());  
                }
            }
            catch (InvalidDataIdentifierException e) {
                logger.warn(e);
                result = Availability.UNAVAILABLE;
            }
            catch (CommunicationException e) {
                logger.warn(e);
                result = Availability.UNAVAILABLE;
            }
        }
        else {
            result = Availability.UNAVAILABLE;
        }
        // any unavailable outlet makes the whole value unavailable
        for(Iterator valuesIter = values.keySet().iterator(); valuesIter.hasNext();)
        {
            Integer key = (Integer)valuesIter.next();
            if(((String)values.get(key)).equals(Availability.UNAVAILABLE.toString()))
            {
                result = Availability.UNAVAILABLE;
            }
        }
        // The loop leaves result set from outlet 3 alone, and the scan above makes any UNAVAILABLE
        // outlet win. Example: outlet 2 missing and outlet 3 present gives UNAVAILABLE.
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
