/*
 * Reports the battery status as an SNMP integer. The answer is 2 unless the UPS status model says
 * the agent is in the low-battery state, in which case it is 3. A missing model or an exception
 * during the check also leaves it at 2.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;

/**
 * This translator retrieves the battery status.
 */
public class SnmpUpsBasicBatteryStatusTranslator extends SnmpAbstractTranslator 
{
    private static final Logger logger = LogManager.getLogger(SnmpUpsBasicBatteryStatusTranslator.class);
    /**
     * These are the only two values returned.
     */
    private final static int BATTERY_NORMAL = 2;
    private final static int LOW_BATTERY = 3;

    @Override
    protected synchronized AbstractVariable getValueSubclassHookMethod()
    {
        // 2 is the answer unless the low-battery check below succeeds and returns true.
        Integer32 returnObject = new Integer32(BATTERY_NORMAL);
        IUPSStatus upsStatusDM = DataModelRegistry.getDataModel(IUPSStatus.class);
        if (upsStatusDM != null)
        {
            try
            {
                // The low-battery state is the only one checked, so any other state reports 2.
                if (upsStatusDM.isInAgentHsmStatus("UPS_LOW_BATTERY_STATE"))
                {
                    returnObject = new Integer32(LOW_BATTERY);
                }
            }
            catch (Exception e)
            {
                logger.warn("Problem getting and converting UpsBasicBatteryStatus: {}", e.getMessage());
            }
        }
        return returnObject;
    }
}
