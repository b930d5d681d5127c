/*
 * Watches one bit-field usage and turns changes in its value into battery-life events. The
 * data-update source calls dataUpdate with each new value, and generateEvents filters on the usage
 * name under a lock. The handler then compares the value with the last one seen. On a change, it
 * clears the other battery-life conditions and raises the one chosen by the first set bit among 1,
 * 2, 4, 8 and 16. A no-communication transition from the agent state machine resets the stored
 * value, so the next reading counts as a change.
 */
package com.meldevo.components.listener;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.interfaces.IAgentHsmStateTransitionListener;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatteryChangeListener implements IDataUpdateListener, IAgentHsmStateTransitionListener
{


  
    private static Logger theLogger = LogManager.getLogger(BatteryChangeListener.class);
  
    private static final long kInvalidValue = -1;
   
    private IEventGenerator theEventGenerator;
 
    /**
     * Static, so all instances of this class serialize on one lock even though each instance keeps
     * its own previous value.
     */
    private static final Object theMonitoredValuesLock = new Object();

    
    private static final String kLifeTimeStatus_BF = "02:74";

    /**
     * Holds kInvalidValue until the first Long arrives and again after each no-comm reset.
     */
    private long thePrevLifeTimeStatus_BFValue = kInvalidValue;
 

    public BatteryChangeListener(IAgentHsm agentHsm)
    {
        resetTheMonitoredValues();
        // With a null state machine nothing is registered, so the stored value is never reset on
        // loss of communication.
        if (agentHsm != null)
            agentHsm.registerStateChangeListener(this);
    }

    public void dataUpdate(String agentRegistrationId, String fqun, Object newValue, Object cachedValue)
    {
        generateEvents(agentRegistrationId, fqun, newValue);
    }

    public ArrayList<String> getUsagesToBeMonitored()
    {
        ArrayList<String> usages = new ArrayList<String>(1);
        // Usage name matched case-insensitively in generateEvents.
        usages.add(kLifeTimeStatus_BF);
        return usages;
    }

    public void setIsLynxDSP(boolean isLynx)
    {
    }

    private void resetTheMonitoredValues()
    {
        synchronized (theMonitoredValuesLock)
        {
            thePrevLifeTimeStatus_BFValue = kInvalidValue;
        }
    }
    
    private void generateEvents(String agentRegistrationId, String fqun, Object newValue)
    {
        synchronized (theMonitoredValuesLock)
        {
            // Updates for any other usage are ignored.
            if (fqun.equalsIgnoreCase(kLifeTimeStatus_BF))
            {
                generateLifeTimeStatus_BF_Events(agentRegistrationId, fqun, newValue);
            }
        }
    }   
    
    private void generateLifeTimeStatus_BF_Events(String agentRegistrationId, String fqun, Object newValue)
    {
        // The generator is looked up lazily and cached once found. While the lookup fails, it is
        // retried on every update and an error is logged each time.
        if (theEventGenerator == null)
        {
            theEventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class);
            if (theEventGenerator == null)
            {
                theLogger.error("Cannot retrieve EventGenerator Data Model from DataModelRegistry!");
            }
        }
        
        if (theEventGenerator != null && newValue instanceof Long)
        {
            Long value = (Long) newValue;
            
            // Long.equals against the autoboxed previous value compares the numbers. An unchanged
            // reading fires no events but still reaches the assignment below.
            if (!newValue.equals(thePrevLifeTimeStatus_BFValue))
            {
                theLogger.info(String.format("LifeTimeStatus_BF (%s) changed from %s to %s",
                        agentRegistrationId, thePrevLifeTimeStatus_BFValue, value));
                
                // Bits are tested in ascending order and only the first set one acts, so value 6
                // (bits 2 and 4) raises near end, not exceeded. A value with none of bits 1 to 16
                // set, such as 0, fires nothing but is still stored.
                if (testBitfieldBit(value, 1))
                {
                    // Battery Life OK
                    theEventGenerator.batteryLifeNearEndClear();
                    // Each branch clears the other four conditions before raising its own.
                    theEventGenerator.batteryLifeNearEndAckClear();
                    theEventGenerator.batteryLifeExceededClear();
                    theEventGenerator.batteryLifeExceededAckClear();
                    
                    theEventGenerator.batteryLifeOkRaise();
                    theLogger.debug("Battery Life OK.");
                }
                else if (testBitfieldBit(value, 2))
                {
                    // Battery Life Near End
                    theEventGenerator.batteryLifeOkClear();
                    theEventGenerator.batteryLifeNearEndAckClear();
                    theEventGenerator.batteryLifeExceededClear();
                    theEventGenerator.batteryLifeExceededAckClear();
                    
                    theEventGenerator.batteryLifeNearEndRaise();
                    theLogger.debug("Battery Life Near End.");
                }
                else if (testBitfieldBit(value, 4))
                {
                    // Battery Life Exceeded
                    theEventGenerator.batteryLifeOkClear();
                    theEventGenerator.batteryLifeNearEndClear();
                    theEventGenerator.batteryLifeNearEndAckClear();
                    theEventGenerator.batteryLifeExceededAckClear();
                    
                    theEventGenerator.batteryLifeExceededRaise();
                    theLogger.debug("Battery Life Exceeded.");
         
                }
                else if (testBitfieldBit(value, 8))
                {
                    theEventGenerator.batteryLifeOkClear();
                    theEventGenerator.batteryLifeNearEndClear();
                    theEventGenerator.batteryLifeExceededClear();
                    theEventGenerator.batteryLifeExceededAckClear();
                    
                    theEventGenerator.batteryLifeNearEndAckRaise();
                    theLogger.debug("Battery Life Near End Acknowledged.");
                }
                else if (testBitfieldBit(value, 16))
                {
                    theEventGenerator.batteryLifeOkClear();
                    theEventGenerator.batteryLifeNearEndClear();
                    theEventGenerator.batteryLifeNearEndAckClear();
                    theEventGenerator.batteryLifeExceededClear();
                    
                    theEventGenerator.batteryLifeExceededAckRaise();
                    theLogger.debug("Battery Life Exceeded Acknowledged.");
                }
            }
            // Stored whether or not it changed, while the caller still holds the lock.
            thePrevLifeTimeStatus_BFValue = value;
        }
        else                    
        {
            // Also reached when no event generator could be obtained.
            theLogger.error("Expected a long value for LifeTimeStatus_BF");
        }
    }

    public void stateTransitionNotify(StateTransitionSignal aAgentHSMSignal)
    {
         // Only the transition into no-comm clears the stored value, and other signals are
         // ignored.
         if (aAgentHSMSignal == StateTransitionSignal.XXX_TO_NO_COMM)
         {
             theLogger.debug("BatteryChangeListener - received no comms signal resetting monitored values.");
             resetTheMonitoredValues();
         }
    }    
    
    private boolean testBitfieldBit(long aValueToBeTested, long aBitToBeTested)
    {
        // True only when every bit of aBitToBeTested is set: 6 & 2 = 2 gives true, while 5 & 2 = 0
        // gives false.
        return (aValueToBeTested & aBitToBeTested) == aBitToBeTested;
    }
    
   
}
