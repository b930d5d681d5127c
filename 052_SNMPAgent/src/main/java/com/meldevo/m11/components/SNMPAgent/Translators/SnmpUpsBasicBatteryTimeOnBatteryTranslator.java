/*
 * Reports how long the system has been on battery as SNMP TimeTicks. The battery system's time on
 * battery is multiplied by 100 to give hundredths. If there is no data model or the read fails, it
 * reports zero.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.TimeTicks;

/**
 * This translator retrieves the time on battery.
 */
public class SnmpUpsBasicBatteryTimeOnBatteryTranslator extends SnmpAbstractTranslator 
{
    private static final Logger logger = LogManager.getLogger(SnmpUpsBasicBatteryTimeOnBatteryTranslator.class);
    
    @Override
    protected synchronized AbstractVariable getValueSubclassHookMethod()
    {
        // This zero stays the answer when the data model is absent or an exception is caught.
        TimeTicks returnObject = new TimeTicks(0L);
        IBatterySystem batterySystemDM = (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
        if (batterySystemDM != null)
        {
            // For example, 90 seconds gives 9000 ticks. intValue drops any fraction before the
            // multiply, which is done in long arithmetic.
            try
            {
                // seconds to hundredths of a second
                returnObject = new TimeTicks(batterySystemDM.getTimeOnBattery().intValue() * 100L);
            }
            catch (Exception e)
            {
                logger.warn("Problem getting and converting UpsBasicBatteryStatus: {}", e.getMessage());
            }
        }
        return returnObject;
    }
}
