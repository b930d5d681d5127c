/*
 * Turns the UPS status model into one integer output-status code for the SNMP agent. It reads the
 * state-machine status string and the condition list from the registered IUPSStatus model, then
 * picks one code by checking the bypass states first, then the boost and trim conditions, and then
 * the remaining named states. Any state not listed, or any exception, leaves the result at
 * UNKNOWN.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSStatus;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;

/**
 * This translator retrieves the output status.
 */
public class SnmpUpsBasicOutputStatusTranslator extends SnmpAbstractTranslator 
{
    private static final Logger logger = LogManager.getLogger(SnmpUpsBasicOutputStatusTranslator.class);
    /**
     * These are the integer codes sent for each output state; the method only ever returns one of
     * these nine values.
     */
    private final static int UNKNOWN = 1;
    private final static int ONLINE  = 2;
    private final static int ON_BATTERY = 3;
    private final static int ON_SMART_BOOST = 4;
    private final static int SOFTWARE_BYPASS = 6;
    private final static int SWITCHED_BYPASS = 9;
    private final static int HARDWARE_FAILURE_BYPASS = 10;
    private final static int ON_SMART_TRIM = 12;
    private final static int ON_BATTERY_TEST = 15;
    
    @Override
    protected synchronized AbstractVariable getValueSubclassHookMethod()
    {
        // UNKNOWN is also the result when the status model is absent or reading status throws.
        Integer32 returnObject = new Integer32(UNKNOWN);
        IUPSStatus upsStatusDM = DataModelRegistry.getDataModel(IUPSStatus.class);
        if (upsStatusDM != null)
        {
            try
            {
                // A null status string throws on equals and is caught, leaving UNKNOWN.
                String hsmStatus = upsStatusDM.getAgentHsmStatus();
                // The list is raw, so contains(7) autoboxes to Integer and matches only Integer
                // elements, not Long or String entries.
                ArrayList conditions = upsStatusDM.getConditionVector();
                // Order matters: bypass states win over boost and trim, and boost and trim win
                // over the power-fail, online and self-test states, so a boosting unit in
                // power-fail reports boost.
                if (hsmStatus.equals("UPS_IN_BYPASS_FAULT_STATE") || hsmStatus.equals("UPS_IN_BYPASS_FAILURE_STATE"))
                {
                    returnObject = new Integer32(HARDWARE_FAILURE_BYPASS);
                }
                else if (hsmStatus.equals("UPS_IN_BYPASS_MAINT_STATE"))
                {
                    returnObject = new Integer32(SWITCHED_BYPASS);
                }
                else if (hsmStatus.equals("UPS_IN_BYPASS_COMMANDED_STATE"))
                {
                    returnObject = new Integer32(SOFTWARE_BYPASS);
                }
                // condition 7: boost
                else if (conditions.contains(7))
                {
                    returnObject = new Integer32(ON_SMART_BOOST);
                }
                // condition 8: trim
                else if (conditions.contains(8))
                {
                    returnObject = new Integer32(ON_SMART_TRIM);
                }
                else if (hsmStatus.equals("UPS_POWER_FAIL_STATE"))
                {
                    returnObject = new Integer32(ON_BATTERY);
                }
                else if (hsmStatus.equals("UPS_ONLINE_STATE"))
                {
                    returnObject = new Integer32(ONLINE);
                }
                else if (hsmStatus.equals("UPS_SELFTEST_STATE"))
                {
                    // For example, status UPS_SELFTEST_STATE with condition 8 present returns
                    // ON_SMART_TRIM (12), not ON_BATTERY_TEST (15), because the trim check comes
                    // first.
                    returnObject = new Integer32(ON_BATTERY_TEST);
                }
                else if (hsmStatus.equals("UPS_HIGH_EFFICIENCY_STATE"))
                {
                    // High-efficiency mode reports the same code as the online state, so an SNMP
                    // reader cannot tell the two apart.
                    returnObject = new Integer32(ONLINE);
                }
                else
                {
                    // Reached by any status string not matched above when neither condition 7 nor
                    // condition 8 is present.
                    returnObject = new Integer32(UNKNOWN);
                }
            }
            catch (Exception e)
            {
                // The exception is swallowed, so the caller gets the UNKNOWN code instead of an
                // error.
                logger.warn("Problem getting and converting UpsBasicOutputStatus: {}", e.getMessage());
            }
        }
        return returnObject;
    }
}
