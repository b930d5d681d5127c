/*
 * Reads, writes and validates the low battery runtime warning through the battery data model. The
 * SNMP side uses TimeTicks and the data model uses whole seconds. retrieve scales seconds up to
 * milliseconds. update and validate divide milliseconds by 1000, which drops any fraction of a
 * second. validate returns 0 for an accepted value, 3 for a rejected TimeTicks, 5 when no battery
 * model is registered and 7 for any other type.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;

import java.util.List;

import org.snmp4j.smi.TimeTicks;

/**
 * This retrieval and update method is used for the low battery runtime
 * warning setting of a UPS.
 *  
 */
public class DataModelLowBatteryRuntime implements IRetrievalMethod, IUpdateMethod {

    /**
     * Shared instance. The class holds no fields, so one instance can serve every caller.
     */
    public static DataModelLowBatteryRuntime instance = new DataModelLowBatteryRuntime();
    
    public DataModelLowBatteryRuntime() {
    }

    public Object retrieve(ObjectId anOid, Class fromClass) {
        IBatterySystem theBatterySystem = DataModelRegistry
                .getDataModel(IBatterySystem.class);
        assert (theBatterySystem != null);

        // A null setting throws NullPointerException at intValue below.
        Integer theLowRunTimeWarningSetting = theBatterySystem.getLowRuntimeWarningSetting();

        TimeTicks theResult = new TimeTicks(); // TimeTicks are measured in
                                               // hundredths of seconds
        theResult.fromMilliseconds(theLowRunTimeWarningSetting.intValue() * 1000);
        return theResult;
    }

    public boolean update(ObjectId anOid, Object aNewValue, Class fromClass) {
        IBatterySystem theBatterySystem = DataModelRegistry
                .getDataModel(IBatterySystem.class);
        assert (theBatterySystem != null);
        // The cast throws ClassCastException for a non-TimeTicks value. update always returns
        // true, and the range is checked only in validate.
        TimeTicks theNewSetting = (TimeTicks) aNewValue;

        // TimeTicks are measured in hundredths of seconds
        Long theMillis = (theNewSetting.toMilliseconds()) / 1000;
        theBatterySystem.setLowRuntimeWarningSetting(theMillis.intValue());
        return true;
    }
    
    public int validate(Object aNewValue) {

        int theValidate = 3;
        if (aNewValue instanceof TimeTicks) {
            TimeTicks theNewTimeTicks = (TimeTicks) aNewValue;
            Long theMillis = (theNewTimeTicks.toMilliseconds()) / 1000;

            IBatterySystem theBatterySystem = DataModelRegistry
                    .getDataModel(IBatterySystem.class);

            if (theBatterySystem != null) {
                List theAllowedValues = theBatterySystem
                        .getSelectedLowRuntimeWarningSettingValueNames();
                // A non-empty list of allowed values takes precedence over min and max. The
                // seconds are boxed as an Integer for contains, so a match needs an Integer
                // element with that number.
                if (theAllowedValues != null && !theAllowedValues.isEmpty()) {

                    if (theAllowedValues.contains(theMillis.intValue())) {
                        theValidate = 0;
                    }

                } else {
                    // without a list of allowed values the setting must lie
                    // between the minimum and maximum setting
                    if ((theMillis <= theBatterySystem.getLowRuntimeWarningSettingMax())
                            && (theMillis >= theBatterySystem.getLowRuntimeWarningSettingMin())) {
                        theValidate = 0;
                    }
                }
            } else {
                // A missing battery model is reported as 5 rather than failing an assertion.
                theValidate = 5;
            }

        } else {
            theValidate = 7;
        }
        return theValidate;

    }
    
}
