/*
 * Validates a shut-off delay, given as TimeTicks, against the turn-off countdown settings of the
 * main switched outlet group. retrieve and update do nothing, returning null and false. The ticks
 * are truncated to whole seconds and accepted with 0 if they appear in the allowed list. If that
 * list is unavailable, they are accepted when they lie within the group's min and max. Every other
 * case, including any value that is not TimeTicks, returns 3.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;

import java.util.List;

import org.snmp4j.smi.TimeTicks;

public class DataModelShutOffDelay implements IRetrievalMethod, IUpdateMethod {
    
    /**
     * Shared instance. The class holds no fields, so one instance can serve every caller.
     */
    public static DataModelShutOffDelay instance = new DataModelShutOffDelay();
    
    /**
     * Constructor
     */
    public DataModelShutOffDelay() {
    }
    
    public Object retrieve(ObjectId anOid, Class fromClass) {
        return null;
    }

    public boolean update(ObjectId anOid, Object aNewValue, Class fromClass) {
       return false;
    }
    
    public int validate(Object aNewValue) {
        int theValidate = 3;
        List theAllowedValues = null;
        if (aNewValue instanceof TimeTicks) {
            TimeTicks theNewTimeTicks = (TimeTicks) aNewValue;
            // For example, 3050 ms becomes 3, because the division truncates.
            Long theMillis = (theNewTimeTicks.toMilliseconds()) / 1000;

            IOutletSystem theOutletSystem = DataModelRegistry
                    .getDataModel(IOutletSystem.class);
            assert (theOutletSystem != null);

            ISwitchedOutletGroup theSwitchedOutletGroup = theOutletSystem.getMainOutletGroup();

            // Any exception while fetching the list is treated as having no list, which sends the
            // check to the min/max range.
            try {
                theAllowedValues = theSwitchedOutletGroup.getAllowedTurnOffCountdownSettings();
            } catch (Exception e1) {
                theAllowedValues = null;
            }

            // An empty but non-null list rejects every value. Only a null list falls back to the
            // range check.
            if (theAllowedValues != null) {
                if (!theAllowedValues.isEmpty()) {
                    if (theAllowedValues.contains(theMillis.intValue())) {
                        theValidate = 0;
                    } 
                }
            }
            else {
                // Both bounds are inclusive. With min 0 and max 300, 300 seconds passes and 301 is
                // rejected.
                if ((theMillis <= theSwitchedOutletGroup.getMaxTurnOffCountdownSetting())
                        && (theMillis >= theSwitchedOutletGroup.getMinTurnOffCountdownSetting())) {
                    theValidate = 0;
                } 
            }
            
        }
        return theValidate;
    }
}
