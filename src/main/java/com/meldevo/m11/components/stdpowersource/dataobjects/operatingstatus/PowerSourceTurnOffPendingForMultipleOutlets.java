/*
 * For outlet ids 0 to 3, reads the turn-off-pending entry and the group-state entry keyed through
 * UPSLink and returns a Map from outlet id to Boolean. An entry is TRUE when the pending value is
 * hex 1 and the group state is a non-zero decimal. Outlets missing either entry are left out, so
 * the map can hold fewer than four entries or none. getAvailability reports AVAILABLE only when
 * all four pending entries read as non-null. Both methods store the current outlet in the instance
 * field outlet while looping, so concurrent calls on one instance share it. Writes are always
 * refused.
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

public class PowerSourceTurnOffPendingForMultipleOutlets extends AbstractDataObject {
    private static final Logger logger = LogManager.getLogger (PowerSourceTurnOffPendingForMultipleOutlets.class);
    /**
     * Scratch state rather than configuration. It is overwritten on each loop pass by both
     * getValue and getAvailability and keeps the last outlet visited after a call returns.
     */
    private Integer outlet;

    public PowerSourceTurnOffPendingForMultipleOutlets (DataStore dataStore) {
        super (dataStore);
    }

    @Override
    public Object getValue() throws CommunicationException {
        // Reused for each outlet; the method returns the map, not this variable.
        Boolean result = null;
        String rawStr = null;
        // Raw map with Integer outlet keys and Boolean values. It starts empty and is returned
        // empty if no outlet has both entries.
        Map values = new HashMap();

        //if data source is connected
        if ((null != getDataStore ()) && isCommEstablished ()) {
            try {
                int groupStateVal = 0;
                for(int outletId = 0; outletId < 4; outletId++)
                {
                    this.outlet = outletId;
                    logger.trace("getValue for outlet" + outlet);
                    
                    String dataIdentifier = UPSLink.getOutletTurnOffPendingKey (outlet);
                    rawStr = getDataStore ().readValue (dataIdentifier);
                    String groupState = getDataStore ().readValue (UPSLink.getOutletGroupStateKey(outlet));
                    // Both entries must read as non-null for the outlet to be recorded; otherwise
                    // that outlet is skipped silently.
                    if(rawStr != null && groupState != null)
                    {
                        // Worked cases: pending "1" with state "2" gives TRUE, "1" with "0" gives
                        // FALSE, and "0" with "3" gives FALSE.
                        int rawStrVal=Integer.parseInt (rawStr, 16); //parse hex value to int
                        // Group state is parsed as decimal, unlike the hex pending value. A
                        // non-numeric state throws, and the map built so far is discarded when the
                        // catch raises code 3.
                        groupStateVal = Integer.valueOf(groupState);
                        if(rawStrVal==1 && groupStateVal != 0) //if groupState val is not 0 and shutdownpending is 1
                        {
                            result = Boolean.TRUE;
                        }
                        else
                        {
                            result = Boolean.FALSE;
                        }
                        
                        logger.debug("outlet: " + outlet + " shutting down: " + result);
                       
                        values.put(outlet, result); 
                    }
                }
                           
            }
            catch (Exception e) {
                logger.warn (e);
                throw new CommunicationException (3);
            }
        }
        else {
            // Code 1 is thrown only when the store is missing or not connected; failures inside
            // the loop surface as code 3.
            throw new CommunicationException (1);
        }
        
        return values;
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
        // Maps each checked outlet to its availability text so the loop below can combine them.
        Map values = new HashMap();
        
        //if data source is connected
        if ((null != getDataStore ()) && isCommEstablished ()) {
            try {
                // If a read throws, the loop stops early. Outlets already recorded stay in the map
                // and the result is UNAVAILABLE.
                for(int outletId = 0; outletId < 4; outletId++){
                    this.outlet = outletId;
                    String dataIdentifier = UPSLink.getOutletTurnOffPendingKey (outlet);
                    if (null != getDataStore ().readValue (dataIdentifier)) {
                        result = Availability.AVAILABLE;
                    } else {
                        result = Availability.UNAVAILABLE;
                    }  
                    // Stored as text and later compared against
                    // Availability.UNAVAILABLE.toString(), not by identity.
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
        // Example: outlet 0 missing and outlets 1 to 3 present leaves result AVAILABLE from the
        // last pass, and the scan above flips it to UNAVAILABLE.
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
