/*
 * Tracks remaining battery runtime against the time needed for application and OS shutdown. It
 * logs runtime events as a three-state machine moves between sufficient, insufficient and low.
 * dataUpdate feeds in each new runtime value, and under a lock the handler combines it with the
 * shutdown duration from the OS-shutdown data model and the on-battery state read from the agent
 * state machine. It records whichever of the three inputs changed and, once all three are valid,
 * dispatches on the previous state. A no-comm transition invalidates the stored inputs but keeps
 * the runtime state.
 */
package com.meldevo.components.listener;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.interfaces.IAgentHsmStateTransitionListener;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuntimeChangeListener implements IDataUpdateListener, IAgentHsmStateTransitionListener
{
	/* logger */
    private static Logger theLogger = LogManager.getLogger(RuntimeChangeListener.class);
    
    /* constants */
    private static final long kInvalidValue = -1;
    
    /* data models and agent state machine */
    private IEventGenerator theEventGenerator;
    private IOSShutdown theOSShutdownDataModel;
    private IUPSCapabilities theUPSCapabilitiesDataModel;
    /**
     * Needed both for no-comm notifications and for the on-battery query. When it is null, no
     * runtime events are ever produced.
     */
    private IAgentHsm theAgentHSM;
      
    /**
     * Static, so all instances share one lock even though the fields it guards belong to each
     * instance.
     */
    private static final Object theMonitoredValuesLock = new Object();

    /**
     * The three inputs last seen. kInvalidValue or null marks an input not yet known, and all
     * three must be known before the state machine runs.
     */
    private long thePrevRuntimeRemainingValue = kInvalidValue;
    private long thePrevInsufficientRuntimeThreshold = kInvalidValue;
    private Boolean thePrevIsUpsOnBattery = null;
    
    private static final int kSufficientRuntime = 0;
    private static final int kInsufficientRuntime = 1;
    private static final int kLowRuntime = 2;
    
    /**
     * Not touched by resetTheMonitoredValues, so after a no-comm period the machine resumes from
     * its last state once the inputs are valid again.
     */
    private int thePreviousRuntimeState = kSufficientRuntime;

    
    public RuntimeChangeListener(IAgentHsm agentHsm)
    {
        resetTheMonitoredValues();
        if (agentHsm != null)
        {
            agentHsm.registerStateChangeListener(this);
            theAgentHSM = agentHsm;
        }
    }

    public void dataUpdate(String agentRegistrationId, String fqun, Object newValue, Object cachedValue)
    {
        // fqun and cachedValue are ignored, and any update delivered here is taken as the
        // runtime-remaining value in seconds.
        generateEvents(agentRegistrationId, newValue);
    }
    
    public ArrayList<String> getUsagesToBeMonitored()
    {
        ArrayList<String> usages = new ArrayList<String>(1);
        // Looked up lazily and cached once found. While it is missing, each call retries the
        // lookup and falls back to the 2-byte usage.
        if (theUPSCapabilitiesDataModel == null)
        {
            theUPSCapabilitiesDataModel = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        }
        // The 4-byte runtime usage is chosen only when the data model exists and reports extended
        // runtime support.
        if ((null != theUPSCapabilitiesDataModel) && theUPSCapabilitiesDataModel.isBatteryExtendedRuntimeSupported())
        {
            theLogger.debug("getUsagesToBeMonitored: RuntimeRemaining_4B supported by UPS");
            usages.add("2:4.5.9F");    //RuntimeRemaining 4B
        }
        else
        {
            theLogger.debug("getUsagesToBeMonitored: Could not retrieve data model OR 4B usage not supported, defaulting to 2B usage");
            usages.add("2:4.5.24");    //RuntimeRemaining 2B
        }
        return usages;
    }

    public void setIsLynxDSP(boolean isLynx)
    {
    }

    private void resetTheMonitoredValues()
    {
        synchronized (theMonitoredValuesLock)
        {
            thePrevRuntimeRemainingValue = kInvalidValue;
            thePrevInsufficientRuntimeThreshold = kInvalidValue;
            thePrevIsUpsOnBattery = null;
        }
    }
    
    private void generateEvents(String agentRegistrationId, Object newValue)
    {
        synchronized (theMonitoredValuesLock)
        {
            generateRuntimeRemainingEvents(agentRegistrationId, newValue);
        }
    }
    
    private void generateRuntimeRemainingEvents(String agentRegistrationId, Object newValue)
    {
        // Data models are fetched lazily and cached once non-null, so a missing one is retried on
        // the next update.
        if (theEventGenerator == null)
        {
            theEventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class);
        }
        if (theOSShutdownDataModel == null)
        {
            theOSShutdownDataModel = DataModelRegistry.getDataModel(IOSShutdown.class);
        }
        
        // Unless both data models, the state machine and a Long value are all present, nothing is
        // recorded and only an info message is logged.
        if (theEventGenerator != null && theOSShutdownDataModel != null && theAgentHSM != null && newValue instanceof Long)
        {
            Long valueInSeconds = (Long) newValue;
            // This total shutdown duration serves as the insufficient-runtime threshold.
            int appAndOSSFDairationSeconds = theOSShutdownDataModel.getTotalAppAndOSShutdownDuration();
            
            //on battery only counts when the UPS is neither calibrating nor running a self test
            boolean new_is_ups_on_battery = theAgentHSM.isIn("UPS_ON_BATTERY_STATE") 
                                              && (!theAgentHSM.isIn("UPS_CALIBRATING_STATE"))
                                              && (!theAgentHSM.isIn("UPS_SELFTEST_STATE"));
            theLogger.debug("generateRuntimeRemainingEvents: new_is_ups_on_battery: " + new_is_ups_on_battery);

            // Every stored value that differs (runtime, threshold, on-battery) is updated on
            // this call.
            if ((valueInSeconds != thePrevRuntimeRemainingValue) ||
                (appAndOSSFDairationSeconds != thePrevInsufficientRuntimeThreshold) ||
                thePrevIsUpsOnBattery == null ||  new_is_ups_on_battery != thePrevIsUpsOnBattery.booleanValue())
            {
                // Comparing a Long with a long unboxes it, so equal values held in distinct Long
                // objects count as unchanged.
                if (valueInSeconds != thePrevRuntimeRemainingValue)
                {
                    theLogger.debug(String.format("RuntimeRemaining (%s) changed from %s to %s",
                            agentRegistrationId, thePrevRuntimeRemainingValue, valueInSeconds));
                    thePrevRuntimeRemainingValue = valueInSeconds;
                }
                if (appAndOSSFDairationSeconds != thePrevInsufficientRuntimeThreshold)
                {
                    theLogger.debug(String.format("InsufficientRuntimeThreshold (App and OS SF Duration) changed from %s to %s",
                            thePrevInsufficientRuntimeThreshold, appAndOSSFDairationSeconds));
                    thePrevInsufficientRuntimeThreshold = appAndOSSFDairationSeconds;
                }
                if (thePrevIsUpsOnBattery == null ||  new_is_ups_on_battery != thePrevIsUpsOnBattery.booleanValue())
                {
                    if (thePrevIsUpsOnBattery == null)
                    {
                        theLogger.debug(String.format("is UPS On battery changed from NULL to %b", new_is_ups_on_battery));
                    }
                    else
                    {
                        theLogger.debug(String.format("is UPS On battery changed from %b to %b", thePrevIsUpsOnBattery, new_is_ups_on_battery));
                    }
                    thePrevIsUpsOnBattery = new_is_ups_on_battery;
                }

                // A stored value equal to kInvalidValue, such as a runtime of -1, keeps the
                // machine from running. So does a missing on-battery flag after a reset.
                boolean insufficientThresholdIsValid = (thePrevInsufficientRuntimeThreshold != kInvalidValue);
                boolean runtimeRemainingValueIsValid = (thePrevRuntimeRemainingValue != kInvalidValue);
                boolean isUpsOnBatteryFlagIsValid = (thePrevIsUpsOnBattery != null);
                
                if ( insufficientThresholdIsValid && runtimeRemainingValueIsValid && isUpsOnBatteryFlagIsValid)
                {
                    // Equality counts as sufficient: a runtime of 420 s against a 420 s threshold
                    // is sufficient, while 419 s is not.
                    boolean isSufficientRuntime = thePrevRuntimeRemainingValue >= thePrevInsufficientRuntimeThreshold;
                    // Example: from sufficient, a runtime of 300 s against a 420 s threshold while
                    // on battery moves to low and logs a low-runtime event. Off battery, the same
                    // reading moves to insufficient instead.
                    if (thePreviousRuntimeState == kSufficientRuntime)
                    {
                        transitionFromSufficient(isSufficientRuntime, thePrevIsUpsOnBattery);
                    }
                    else if (thePreviousRuntimeState == kInsufficientRuntime)
                    {
                        transitionFromInsufficient(isSufficientRuntime, thePrevIsUpsOnBattery);
                    }
                    else
                    {   //kLowRuntime
                        transitionFromLow(isSufficientRuntime, thePrevIsUpsOnBattery);
                    }
                }
            }
        }
        else
        {
            theLogger.info("Cannot retrieve EventGenerator or OSShutdown Data Model from DataModelRegistry");
        }
    }

    public void stateTransitionNotify(StateTransitionSignal aAgentHSMSignal)
    {
         // Only the no-comm transition resets the inputs, and other signals are ignored.
         if (aAgentHSMSignal == StateTransitionSignal.XXX_TO_NO_COMM)
         {
             theLogger.debug("RuntimeChangeListener - received no comms signal resetting monitored values.");
             resetTheMonitoredValues();
         }
    }    
    
    private void  transitionFromSufficient(boolean isSufficientRuntime, boolean isUpsOnBattery)
    {
        theLogger.debug(String.format("transitionFromSufficient(%b,%b) - called",isSufficientRuntime, isUpsOnBattery));
        // Staying sufficient logs nothing and keeps the state.
        if ( ! isSufficientRuntime )
        {
            if ( isUpsOnBattery )
            {
                thePreviousRuntimeState = kLowRuntime;
                theEventGenerator.logLowRuntimeEvent();
            }
            else
            {
                thePreviousRuntimeState = kInsufficientRuntime;
                theEventGenerator.logInsufficientRuntimeEvent();
            }
        }
    }

    private void  transitionFromInsufficient(boolean isSufficientRuntime, boolean isUpsOnBattery)
    {
        theLogger.debug(String.format("transitionFromInsufficient(%b,%b) - called",isSufficientRuntime, isUpsOnBattery));
        // Staying insufficient while off battery logs nothing. Going onto battery escalates to
        // low.
        if ( isSufficientRuntime )
        {
            thePreviousRuntimeState = kSufficientRuntime;
            theEventGenerator.logSufficientRuntimeEvent();
            
        }
        else
        {  //insufficient, not sufficient
            if ( isUpsOnBattery )
            {
                thePreviousRuntimeState = kLowRuntime;
                theEventGenerator.logLowRuntimeEvent();
            }
        }
    }  

    private void  transitionFromLow(boolean isSufficientRuntime, boolean isUpsOnBattery)
    {
        theLogger.debug(String.format("transitionFromLow(%b,%b) - called",isSufficientRuntime, isUpsOnBattery));
        // Staying insufficient while on battery logs nothing. Coming off battery drops back to
        // insufficient and logs that event.
        if ( isSufficientRuntime )
        {
            thePreviousRuntimeState = kSufficientRuntime;
            theEventGenerator.logSufficientRuntimeEvent();
        }
        else 
        {
            if ( isUpsOnBattery )
            {
                //no events
            }
            else
            {
                thePreviousRuntimeState = kInsufficientRuntime;
                theEventGenerator.logInsufficientRuntimeEvent();
            }
        }
    }  
}
