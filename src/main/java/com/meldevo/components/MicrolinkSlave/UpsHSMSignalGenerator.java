package com.meldevo.components.MicrolinkSlave;

import com.meldevo.components.AgentHSM.AgentHsmSignal;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.interfaces.IAgentHsmStateTransitionListener;
import com.meldevo.interfaces.IMicrolinkSlaveConfigData;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  This class implements an interface to listen for data update events from the AgentData component.  It implements
 *  microlink slave specific logic to listen to UPS model data and use this data to generate HSM signals for 
 *  an HSM engine i.e. the IAgentHSM interface.
*/
public class UpsHSMSignalGenerator implements IDataUpdateListener, IAgentHsmStateTransitionListener
{
    /**
     *  Checks the result of a finished self test or run time calibration.  It is started by the HSM signal
     *  generator once the end of a test has been detected.  It reads the cached test status up to 10 times,
     *  once a second, until one of the result bits (passed, failed, refused or aborted) is set, and then
     *  fires the matching end-of-test HSM event.
     **/
    private class CheckTestResultThread implements Runnable
    {
        /**
         *  Constructor
         **/
        public CheckTestResultThread(boolean theIsSelfTestCheckThread)
        {
            // Selects which cached status this thread polls and which end event it fires: the self
            // test status when true, the run time calibration status when false.
            this.theIsSelfTestCheckThread = theIsSelfTestCheckThread;
        }
        
        /**
         *  Polls the cached test status for a result and fires the end-of-test event.
         **/
        @Override
        public void run()
        {
            // Runs on its own thread so the one-second sleeps never block the data update path
            // that called it.
            theLogger.info(String.format("CheckTestResultThread(%b) - started", theIsSelfTestCheckThread));
            boolean theLocalResultFlag = false;
            long theTestStatus = -1;
            // Ten polls one second apart, so the end event follows after roughly ten seconds at
            // most even if no result bit ever appears.
            int retries = 10;
            
            // The loop stops as soon as any result bit is seen. The sleep below still runs once
            // after that read, so even a result found at once waits one second before the event is
            // fired.
            while(retries-- > 0 && !theLocalResultFlag)
            {
                // Reads the cached status under the shared lock so a value written by a concurrent
                // dataUpdate is seen whole. The lock is released before sleeping so updates can go
                // on arriving while this thread waits.
                synchronized(theMonitoredValuesLock)
                {
                    if(theIsSelfTestCheckThread)
                    {
                        theTestStatus = thePrevReplaceBatteryTestStatus_BFValue;
                    }
                    else
                    {
                        theTestStatus = thePrevRunTimeCalibrationStatus_BFValue;
                    }
                    // Any one of the four result bits counts as a result. For example, a status of
                    // 0x08 gives 0x08 & 0x3C = 0x08, which is above zero, so the result is taken
                    // as valid.
                    theLocalResultFlag = (theTestStatus & kTestStatusResultMask) > 0;
                }
                
                try
                {   
                    // An interrupt only cuts this wait short. The retry count still goes down, so
                    // the loop always ends.
                    Thread.sleep(kOneSecond);
                }
                catch (InterruptedException e)
                {
                    // No action required
                }
            }
            theLogger.info(String.format("CheckTestResultThread() - Test result is valid = %b", theLocalResultFlag));
            // The end event below is fired whether or not a result bit was found, so the state
            // machine always leaves the test state.
            if(theIsSelfTestCheckThread)
            {
                theLogger.warn(String.format("self test %d", theTestStatus));
                theLogger.info(String.format("CheckTestResultThread() - last checked ReplaceBatteryTestStatus_BF = %d", theTestStatus));
                theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_SELFTEST_END);
            }
            else
            {
                theLogger.warn(String.format("runtime cal %d", theTestStatus));
                theLogger.info(String.format("CheckTestResultThread() - last checked RunTimeCalibrationStatus_BF = %d", theTestStatus));
                theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_CALIBRATION_END);
            }
        }
        
        /** 
         *  Member variable to indicate if this check self test thread is being run, or if 
         *  this is the calibration thread.
         **/
        boolean theIsSelfTestCheckThread;
        
        /**
         *  StaticConstant to define the number of milliseconds in one second.
         **/
        private static final long kOneSecond = 1000;
        
        /**
         *  StaticConstant to define the bitwise mask used to select the four bits which indicate the result value 
         *  passed, failed, refused or aborted.
         **/
        private static final long kTestStatusResultMask = 0x3C;
    }

    /**
     * Shared by every instance of this class and by the inner result-check threads.
     */
    private static final Logger theLogger = LogManager.getLogger(UpsHSMSignalGenerator.class);
    
    /**
     *  Constructor
     *  @param agentHSM The hierarchical state machine to be controlled by this class
     *  @param mlInfo The microlink slave configuration data
     **/
    public UpsHSMSignalGenerator(IAgentHsm agentHSM, IMicrolinkSlaveConfigData mlInfo)
    {
        theAgentHSM = agentHSM;
        theMicrolinkSlaveConfigData = mlInfo;
        
        // The monitored values start out invalid, so the first update of each value counts as a
        // change and no test transition can be inferred from it.
        resetTheMonitoredValues();
                
        // Registers for state transitions so that communication changes and the end of a test can
        // clear the cached history (see stateTransitionNotify).
        theAgentHSM.registerStateChangeListener(this);
    }

    /**
     *  resets monitored values to indicate data not initialised
     */
    private void resetTheMonitoredValues()
    {
        // Held so a concurrent generateEvents or result-check thread never sees a half-reset set
        // of values.
        synchronized(theMonitoredValuesLock)
        {   
            thePrevUPSStatus_BFValue = kInvalidValue;
            thePrevReplaceBatteryTestStatus_BFValue = kInvalidValue;
            thePrevRunTimeCalibrationStatus_BFValue = kInvalidValue;
            thePrevInputStatus_BFValue = kInvalidValue;
            thePrevRunTimeRemainingValue = kInvalidValue;
            thePrevLowRunTimeRunWarningSettingValue = kInvalidValue;
            // UNKNOWN matches neither battery signal, so the next valid comparison always fires an
            // event.
            thePrevBatteryChargeState = AgentHsmSignal.UNKNOWN;
        }
    }

    /**
     *  Called by the microlink slave agent when the internal UPS data cache is updated.
     *  @param item The usage used by this class for all internal UPS data processing in this class
     *  @param valueName The UPS proprietary value name (provided for diagnostic purposes)
     *  @param oldValue The value before the update
     *  @param newValue The value after the update
     */
    @Override
    public void dataUpdate(String item, String valueName, Object oldValue, Object newValue)
    {
        generateEvents(item, newValue);
    }
    
    /**
     *  This function defines the data items requested by this listener for monitored changes.
     *  @return The list of data items to be included in the agent data monitoring operation
     **/
    @Override
    public ArrayList<String> getUsagesToBeMonitored()
    {
        // The capacity is only a starting size; the list grows to hold the six entries.
        ArrayList<String> usagesMonitored = new ArrayList<String>(1);
        usagesMonitored.add("2:4.A");
        usagesMonitored.add("2:4.6.16");
        usagesMonitored.add("2:4.5.11");
        usagesMonitored.add("2:4.5.13");
        usagesMonitored.add("2:4.5.31");
        
        // Looked up lazily and kept once found. While the registry returns null, each call tries
        // again.
        if(theUPSCapabilitiesDataModel == null)
            theUPSCapabilitiesDataModel = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        
        // Exactly one runtime remaining usage is requested: the 4B one when the UPS reports
        // extended runtime support, and the 2B one otherwise. generateEvents accepts either one.
        if((null != theUPSCapabilitiesDataModel) && (theUPSCapabilitiesDataModel.isBatteryExtendedRuntimeSupported()))
        {
            theLogger.debug("getUsagesToBeMonitored: RuntimeRemaining_4B supported by UPS");
            usagesMonitored.add("2:4.5.9F");
        }
        else
        {
            theLogger.debug("getUsagesToBeMonitored: Could not retrieve data model OR 4B usage not supported, defaulting to 2B usage");
            usagesMonitored.add("2:4.5.24");
        }
        
        return(usagesMonitored);
    }

    /**
     *  This function contains the logic to generate AgentHSM events for update notifications from previous history.
     *  @param usage The name of the usage for the value set.  This in microlink all mapped form
     *  @param value The value of the data item, cast to correct type
     **/
    private void generateEvents(String usage, Object value)
    {
        // All cache reads and writes, and every event fired from them, happen under the one shared
        // lock. The lock is static, so updates are serialised across all instances of this class.
        synchronized(theMonitoredValuesLock)
        {
            // Usage names are matched without regard to case.
            if(usage.equalsIgnoreCase("2:4.A"))
            {
                generateUPSStatus_BF_Events(usage, value);
            }
            else if(usage.equalsIgnoreCase("2:4.6.16"))
            {
                generateInputStatus_BF_Events(usage, value); 
            }
            else if(usage.equalsIgnoreCase("2:4.5.11"))
            {
                generateReplaceBatteryTestStatus_BF_Events(usage, value);
            }
            else if(usage.equalsIgnoreCase("2:4.5.13"))
            {
                generateRunTimeCalibrationStatus_BF_Events(usage, value);
            }
            else if(usage.equalsIgnoreCase("2:4.5.9F") || usage.equalsIgnoreCase("2:4.5.24"))
            {
                updateRuntimeRemainingValue(usage, value);
            }
            else if(usage.equalsIgnoreCase("2:4.5.31"))
            {
                updateCachedLowRuntimeWarningSettingValue(usage, value);
            }
            // Note: The low battery event logic is run every time one of the usages is updated.
            //       It relies on the cached RuntimeRemainingValue, LowRuntimeRunWarningSetting
            //       and UPSStatus_BF values.
            generateLowBatteryEvent();
        }
    }
    
    /**
     *  This function contains the logic to generate AgentHSM events form the UPSStatus_BF value.
     *  @param usage The name of the usage for the UPSStatus_BF value set.  This in microlink all mapped form
     *  @param newValue The value of the UPSStatus_BF value, cast to correct type
     **/
    private void generateUPSStatus_BF_Events(String usage, Object newValue)
    {
        // Test that the hsm has been started before generating an event against the hsm
        if(theAgentHSM != null && newValue instanceof Long)
        {
            Long newBitfieldValue = (Long)newValue;
            // Events are fired only when the bitfield differs from the cached one. A repeated
            // value only refreshes the history below.
            if(!newValue.equals(thePrevUPSStatus_BFValue))
            {
                theLogger.debug(String.format("UPSStatus_BF (%s) changed from %s to %s", usage, thePrevUPSStatus_BFValue, newBitfieldValue));
                
                // Each mask tests one bit. For example, mask 128 is bit 7, which is read here as
                // on battery.
                boolean theIsStandby = testBitfieldBit(newBitfieldValue, 1);                                    // Bit 0
                boolean theIsOnline = testBitfieldBit(newBitfieldValue, 2);                                     // Bit 1
                boolean theIsOnLine = testBitfieldBit(newBitfieldValue, 4);                                     // Bit 2
                boolean theIsOnBypass = testBitfieldBit(newBitfieldValue, 8);                                   // Bit 3
                boolean theIsOnAvrFailure = testBitfieldBit(newBitfieldValue, 16);                              // Bit 4
                boolean theIsOnAvrActive = testBitfieldBit(newBitfieldValue, 32);                               // Bit 5
                boolean theIsOnOverload = testBitfieldBit(newBitfieldValue, 64);                                // Bit 6
                boolean theIsOnBattery = testBitfieldBit(newBitfieldValue, 128);                                // Bit 7
                boolean theIsChargerFault = testBitfieldBit(newBitfieldValue, 256);                             // Bit 8
                boolean theIsShutdown = testBitfieldBit(newBitfieldValue, 16);                                  // Not used
                
                                                                                                                // NOTE the following bits don't follow the pattern
                boolean theIsBypassCommanded = testBitfieldBit(newBitfieldValue, 1024);
                boolean theIsBypassMaintenance = testBitfieldBit(newBitfieldValue, 2048);
                boolean theIsHighEfficiency = testBitfieldBit(newBitfieldValue, 8192);
                
                boolean theIsBypassFailure = testBitfieldBit(newBitfieldValue, 32768);
                
                // On a LynxDSP the commanded, maintenance and failure bypass flags come from the
                // configured modifier instead of their own bits. 1032 is 0x0408 and 2056 is
                // 0x0808.
                if(theIsLynxDSP)
                {
                    // When the UPS is not on bypass the modifier defaults to 0x0808, which sets
                    // the maintenance flag. That flag is only read inside the on-bypass branch
                    // below, so it has no effect there.
                    int theBypassModifier = getBypassModifierForLynx(theIsOnBypass, theIsOnAvrActive);
                    
                    theIsBypassCommanded = (theBypassModifier == 1032);
                    theIsBypassMaintenance = (theBypassModifier == 2056);
                    theIsBypassFailure = (theBypassModifier == 0x28);
                }
                // The last test has ended if bit 7 is now clear & the previous value had it set
                boolean isTheUPSReturningFromTest = !theIsOnBattery && testBitfieldBit(thePrevUPSStatus_BFValue, 128);
                
                // A cached value of kInvalidValue never tests as having bit 7 set. So the first
                // status after a reset can never count as returning from a test.
                if(isTheUPSReturningFromTest)
                {
                    theLogger.info("returning from test");
                    
                    // Both flags test bit 1 (mask 2), which is the in-progress bit in each test
                    // status.
                    boolean rcalWasRunning = testBitfieldBit(thePrevRunTimeCalibrationStatus_BFValue, 2);
                    boolean selftestWasRunning = testBitfieldBit(thePrevReplaceBatteryTestStatus_BFValue, 2);
                    
                    if(rcalWasRunning  || selftestWasRunning)
                    {
                        // When both flags are set, the self test check is chosen. The calibration
                        // check runs only when calibration alone was in progress.
                        CheckTestResultThread theCheckResultThread = new CheckTestResultThread(selftestWasRunning);
                        Thread theCheckResultOfTestThread = new Thread(theCheckResultThread);
                        theCheckResultOfTestThread.start();
                    }
                }
                
                // The online or high efficiency event is held back on the update that ends a test.
                // The end-of-test event from the result-check thread is fired instead.
                if(theIsOnline && !isTheUPSReturningFromTest)
                {
                    if(theIsHighEfficiency)
                    {
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_HIGH_EFFICIENCY);
                    }
                    else
                    {
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_ONLINE);
                    }
                }
                if(theIsOnLine && !theIsOnBattery)
                {
                    theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_POWERFAIL);
                }
                // The bypass causes are checked in priority order: failure, then commanded, then
                // maintenance, then the bit 5 fault. Only one bypass event is fired per change.
                if(theIsOnBypass)
                {
                    if(theIsBypassFailure)
                    {
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_BYPASS_FAILURE);
                    }
                    else if(theIsBypassCommanded)
                    {
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_BYPASS_COMANDED);
                    }
                    else if(theIsBypassMaintenance)
                    {
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_BYPASS_MAINTENANCE);
                    }
                    else if(theIsOnAvrActive)
                    {
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_BYPASS_FAULT);
                    }
                    else
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_BYPASS);
                }
                if(theIsOnAvrFailure)
                {
                    theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_OFF);
                }
            }
            // The history is updated on every Long value, changed or not, so the next comparison
            // is always against the most recent report.
            thePrevUPSStatus_BFValue = (Long)newValue;          // Update the history with new value
        }
        else
            theLogger.error("expected a long value for UPSStatus_BF");
    }
     
    /**
     *  Works out which bypass flags apply for a LynxDSP UPS.
     *  @param lynxDspCommandedBypass True if the UPS reports a bypass condition
     *  @param lynxDspBypass True if bit 5 of UPSStatus_BF is set
     *  @return 0x0408 for commanded bypass, 0x28 for bypass fault, otherwise 0x0808 for maintenance bypass
     */
    private int getBypassModifierForLynx(boolean lynxDspCommandedBypass, boolean lynxDspBypass)
    {
        //  IF we get a "Bypass" condition on LynxDSP
        //      IF the configured commanded bypass modifier is 0x10, report US:CommandedBypass
        //      ELSE IF bit 5 is reported, report US:BypassFault
        //      ELSE this is US:BypassMaintenance
        int bypassHackModifier = 0x0808;

        // When the UPS is not on bypass, the maintenance default is returned unchanged.
        if (lynxDspCommandedBypass)
        {
            Integer lynxCommandedBypassModifier = null;

            // The configured modifier may be absent. In that case the null check sends the
            // decision to the bit 5 test.
            lynxCommandedBypassModifier = theMicrolinkSlaveConfigData.getLynxDspCommandedBypassModifierfromPS();
            if( lynxCommandedBypassModifier != null && (0x10 == lynxCommandedBypassModifier))
            {
                bypassHackModifier = 0x0408; //  US:CommandedBypass
            }
            else if(lynxDspBypass)
                bypassHackModifier = 0x28; //  US:BypassFault;
            else
                bypassHackModifier = 0x0808; //  US:BypassMaintenance
        }
         return bypassHackModifier; 
    }
    
    /**
     *  This function contains the logic to generate AgentHSM events from the InputStatus_BF value.
     *  @param usage The name of the usage for the InputStatus_BF value set.  This in microlink all mapped form
     *  @param newValue The value of the InputStatus_BF value, cast to correct type
     **/
    private void generateInputStatus_BF_Events(String usage, Object newValue)
    {
        // Test that the hsm has been started before generating an event against the hsm
        if(theAgentHSM != null && newValue instanceof Long)
        {
            Long newBitfieldValue = (Long)newValue;
            // Only a changed value is decoded. No HSM event is fired from this bitfield; it is
            // only decoded and kept in the history.
            if(!newValue.equals(thePrevInputStatus_BFValue))
            {
                theLogger.debug(String.format("InputStatus_BF (%s) changed from %s to %s", usage, thePrevInputStatus_BFValue, newBitfieldValue));
                
                boolean theIsFrequencyOutOfTolOk = testBitfieldBit(newBitfieldValue, 1);                // Bit 0
                boolean theIsFrequencyOutOfTolBad = testBitfieldBit(newBitfieldValue, 2);               // Bit 1
                boolean theIsVoltageOutOfTolOk = testBitfieldBit(newBitfieldValue, 4);                  // Bit 2
                boolean theIsVoltageOutOfTolBad = testBitfieldBit(newBitfieldValue, 8);                 // Bit 3
                boolean theIsCurrentOk = testBitfieldBit(newBitfieldValue, 16);                         // Bit 4
                boolean theIsCurrentBad = testBitfieldBit(newBitfieldValue, 32);                        // Bit 5
                boolean theIsUnused = testBitfieldBit(newBitfieldValue, 64);                            // Bit 6
                boolean theIsUnusedToo = testBitfieldBit(newBitfieldValue, 128);                        // Bit 7
                boolean theIsOtherwise = testBitfieldBit(newBitfieldValue, 256);                         // Bit 8
                
                boolean theIsDeviceAwaitingRestart = testBitfieldBit(newBitfieldValue, 512);            // Bit 9
                boolean theIsSimulatingPowerFailure = testBitfieldBit(newBitfieldValue, 1024);          // Bit 10
                boolean theIsSimulatingPowerFailureStart = testBitfieldBit(newBitfieldValue, 2048);     // Bit 11
                
                boolean theIsDeviceOutOfSyncWarning = testBitfieldBit(newBitfieldValue, 4096);          // Bit 12
                boolean theIsOutOfSyncForParalleling = testBitfieldBit(newBitfieldValue, 8192);         // Bit 13
            }
            thePrevInputStatus_BFValue = (Long)newValue;
        }
        else
            System.out.println("expected a long value for InputStatus_BF");
    }
    
    /**
     * generates self test events dependent on state and a notificition at self test end
     * 
     * @param usage "2:4.5.11"
     * @param newValue must be type Long
     */
    private void generateReplaceBatteryTestStatus_BF_Events(String usage, Object newValue)
    {
        // Test that the hsm has been started before generating an event against the hsm
        if(theAgentHSM != null && newValue instanceof Long)
        {
            Long newBitfieldValue = (Long)newValue;
            // Events are fired only on a change of the whole bitfield. The start and end events
            // then depend only on bit 1 changing.
            if(!newValue.equals(thePrevReplaceBatteryTestStatus_BFValue))
            {
                theLogger.debug(String.format("ReplaceBatteryTestStatus_BF (%s) changed from %s to %s", usage, thePrevReplaceBatteryTestStatus_BFValue, newBitfieldValue));
                
                boolean theIsTestPending = testBitfieldBit(newBitfieldValue, 1);                                // Bit 0
                boolean theSelfTestInProgress = testBitfieldBit(newBitfieldValue, 2);                           // Bit 1
                boolean theSelfTestFailed = testBitfieldBit(newBitfieldValue, 4);                               // Bit 2
                boolean theSelfTestPassed = testBitfieldBit(newBitfieldValue, 8);                               // Bit 3
                boolean theIsBatteryOperating = testBitfieldBit(newBitfieldValue, 16);                          // Bit 4
                boolean theIsBatteryManufactureDateOk = testBitfieldBit(newBitfieldValue, 32);                  // Bit 5
                boolean theFirstInitialisationOccurred = testBitfieldBit(newBitfieldValue, 64);                 // Bit 6
                boolean theIsUnused = testBitfieldBit(newBitfieldValue, 128);                                   // Bit 7
                boolean theIsOtherwise = testBitfieldBit(newBitfieldValue, 256);                                 // Bit 8
                
                boolean theIsDeviceAwaitingRestart = testBitfieldBit(newBitfieldValue, 512);                    // Bit 9
                boolean theIsDeviceAvailableStandby = testBitfieldBit(newBitfieldValue, 1024);                  // Bit 10
                boolean theIsDeviceAvailableOffline = testBitfieldBit(newBitfieldValue, 2048);                  // Bit 11
                
                // Compares the in-progress bit with the previous value, so the start event fires
                // once on a rising edge and the result check starts once on a falling edge. An
                // invalid previous value reads as not in progress.
                boolean theSelfTestStartedPrev = testBitfieldBit(thePrevReplaceBatteryTestStatus_BFValue, 2);   // fire events on transtion of previous value
                
                if(theSelfTestStartedPrev != theSelfTestInProgress)
                {
                    if(theSelfTestInProgress)
                    {
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_SELFTEST_START);
                    }
                    else
                    {
                        // The result bits may arrive in a later update, so they are polled on a
                        // separate thread instead of being read from this value.
                        CheckTestResultThread theCheckResultThread = new CheckTestResultThread(true);
                        Thread theCheckResultOfTestThread = new Thread(theCheckResultThread);
                        theCheckResultOfTestThread.start();
                    }
                }
            }
            // The history is written after the result-check thread is started. That thread reads
            // this field under the same lock, so it sees this value or a later one.
            thePrevReplaceBatteryTestStatus_BFValue = (Long)newValue;
        }
        else
            System.out.println("expected a long value for ReplaceBatteryTestStatus_BF");
    }
    
    /**
     *  This function contains the logic to generate AgentHSM events from the RunTimeCalibrationStatus_BF value.
     *  @param usage The name of the usage for the RunTimeCalibrationStatus_BF value set.  This in microlink all mapped form
     *  @param newValue The value of the RunTimeCalibrationStatus_BF value, cast to correct type
     **/
    private void generateRunTimeCalibrationStatus_BF_Events(String usage, Object newValue)
    {
        // Test that the hsm has been started before generating an event against the hsm
        if(theAgentHSM != null && newValue instanceof Long)
        {
            Long newBitfieldValue = (Long)newValue;
            if(!newValue.equals(thePrevRunTimeCalibrationStatus_BFValue))
            {
                theLogger.debug(String.format("RunTimeCalibrationStatus_BF (%s) changed from %s to %s", usage, thePrevRunTimeCalibrationStatus_BFValue, newBitfieldValue));
                
                boolean theIsTestPending = testBitfieldBit(newBitfieldValue, 1);                                // Bit 0
                boolean theIsCalibrationInProgress = testBitfieldBit(newBitfieldValue, 2);                      // Bit 1
                boolean theIsCalibrationPassed = testBitfieldBit(newBitfieldValue, 4);                          // Bit 2
                boolean theIsCalibrationFailed = testBitfieldBit(newBitfieldValue, 8);                          // Bit 3
                boolean theIsCalibrationRefused = testBitfieldBit(newBitfieldValue, 16);                        // Bit 4
                boolean theIsCalibrationAborted = testBitfieldBit(newBitfieldValue, 32);                        // Bit 5
                boolean theIsUnused = testBitfieldBit(newBitfieldValue, 64);                                    // Bit 6
                boolean theIsUnusedToo = testBitfieldBit(newBitfieldValue, 128);                                // Bit 7
                boolean theIsCalibrationNearOverload = testBitfieldBit(newBitfieldValue, 256);                  // Bit 8
                boolean theIsDeviceAwaitingRestart = testBitfieldBit(newBitfieldValue, 512);                    // Bit 9
                boolean theIsDeviceAvailableStandby = testBitfieldBit(newBitfieldValue, 1024);                  // Bit 10
                boolean theIsDeviceAvailableOffline = testBitfieldBit(newBitfieldValue, 2048);                  // Bit 11
                boolean theIsUnsupportedOverload = testBitfieldBit(newBitfieldValue, 4096);                     // Bit 12
                boolean theIsCalibrationTemporarilyUnavailable = testBitfieldBit(newBitfieldValue, 8192);       // Bit 13
                boolean theIsCalibrationTemporarilyUnavailableLowBattery = testBitfieldBit(newBitfieldValue, 16384);    // Bit 14
                boolean theIsCalibrationFoo = testBitfieldBit(newBitfieldValue, 32768);                         // Bit 15
                {
                    theLogger.warn(String.format("rtc pending(%s), in progress(%s), passed(%s), failed(%s), refused(%s), aborted(%s), load low(%s)", 
                                                 theIsTestPending, theIsCalibrationInProgress, theIsCalibrationPassed, theIsCalibrationFailed, theIsCalibrationRefused, theIsCalibrationAborted, theIsCalibrationTemporarilyUnavailableLowBattery));
                }
                
                // The range is inclusive, from 1024 (bit 10) to 16384 (bit 14). It is only logged
                // and does not change any event.
                if((1 << 10) <= newBitfieldValue && newBitfieldValue <= (1 << 14))
                {
                    theLogger.warn("value " + newBitfieldValue);
                }
                    
                boolean theTestInProgressPrev = testBitfieldBit(thePrevRunTimeCalibrationStatus_BFValue, 2);    // fire events on transtion of previous value
                // The same edge rule as the self test applies: a rising in-progress bit fires the
                // start event, and a falling one starts the result check in calibration mode.
                if(theTestInProgressPrev != theIsCalibrationInProgress)
                {
                    if(theIsCalibrationInProgress)
                    {
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.UPS_CALIBRATION_START);
                    }
                    else
                    {
                        CheckTestResultThread theCheckResultThread = new CheckTestResultThread(false);
                        Thread theCheckResultOfTestThread = new Thread(theCheckResultThread);
                        theCheckResultOfTestThread.start();
                    }
                }
            }
            thePrevRunTimeCalibrationStatus_BFValue = (Long)newValue;
        }
        else
            System.out.println("expected a long value for RunTimeCalibrationStatus_BF");
    }
    
    /**
     *  This function generates the BATT_DISCHARGED / BATT_NOT_DISCHARGED AgentHSM events by comparing the cached
     *  runtime remaining value with the cached low runtime warning setting.
     **/
    private void generateLowBatteryEvent()
    {
        // Test that the hsm has been started before generating an event against the hsm
        if(theAgentHSM != null)
        {
            theLogger.debug("thePrevLowRunTimeRunWarningSettingValue: " + thePrevLowRunTimeRunWarningSettingValue +
                            ", thePrevRunTimeRemainingValue: " + thePrevRunTimeRemainingValue +
                            ", thePrevUPSStatus_BFValue: " + thePrevUPSStatus_BFValue);
            
            // No decision is made until the warning setting, the runtime remaining value and the
            // UPS status have all been received since the last reset.
            if((thePrevLowRunTimeRunWarningSettingValue != kInvalidValue) &&
               (thePrevRunTimeRemainingValue != kInvalidValue) &&
               (thePrevUPSStatus_BFValue != kInvalidValue))
            {
                AgentHsmSignal batteryChargeSignal = AgentHsmSignal.BATT_DISCHARGED;
                
                // Equality counts as not discharged. For example, a remaining value of 300 with a
                // setting of 600 gives BATT_DISCHARGED, while 600 against 600 gives
                // BATT_NOT_DISCHARGED.
                if((thePrevRunTimeRemainingValue) < thePrevLowRunTimeRunWarningSettingValue)
                    batteryChargeSignal = AgentHsmSignal.BATT_DISCHARGED;
                else
                    batteryChargeSignal = AgentHsmSignal.BATT_NOT_DISCHARGED;
                
                // An event is fired only when the result flips. Resetting the state to UNKNOWN
                // forces the current result to be fired again.
                if(batteryChargeSignal != thePrevBatteryChargeState)
                {
                    switch(batteryChargeSignal)
                    {
                    case BATT_DISCHARGED:
                        theLogger.debug(String.format("RuntimeRemaining value (%d) < Low Runtime Warning Setting (%d) -> BATT_DISCHARGED event generated",
                                thePrevRunTimeRemainingValue, thePrevLowRunTimeRunWarningSettingValue));
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.BATT_DISCHARGED);
                        break;

                    case BATT_NOT_DISCHARGED:
                        theLogger.debug(String.format("RuntimeRemaining value (%d) > Low Runtime Warning Setting (%d) -> BATT_NOT_DISCHARGED event generated",
                                thePrevRunTimeRemainingValue, thePrevLowRunTimeRunWarningSettingValue));
                        theAgentHSM.fireHsmEvent(AgentHsmSignal.BATT_NOT_DISCHARGED);
                        break;

                    default:
                        break;
                    }
                }
                // Stored even when nothing was fired, so the next call compares against the latest
                // result.
                thePrevBatteryChargeState = batteryChargeSignal;
            }
        }
    }
    
    /**
     * Caches the runtime remaining value.
     * @param usage "2:4.5.9F" or "2:4.5.24"
     * @param objectRuntimeRemaining must be type Long
     */
    private void updateRuntimeRemainingValue(String usage, Object objectRuntimeRemaining)
    {
        if(objectRuntimeRemaining instanceof Long)
        {
            long newRemainingValue = (Long)objectRuntimeRemaining;
            
            // The change is only logged. The new value is stored either way and is not gated on
            // the state machine.
            if(newRemainingValue != thePrevRunTimeRemainingValue)
            {
                theLogger.debug(String.format("RuntimeRemainingValue (%s) changed from %d to %d", usage, thePrevRunTimeRemainingValue, newRemainingValue));
            }
            thePrevRunTimeRemainingValue = newRemainingValue;
        }
        else
            theLogger.debug("expected a long value for RuntimeRemainingValue");
    }
    
    /**
     * Caches the low runtime warning setting; called prior to generateLowBatteryEvent.
     * @param usage "2:4.5.31"
     * @param valueObject must be type Long
     */
    private void updateCachedLowRuntimeWarningSettingValue(String usage, Object valueObject)
    {
        // Test that the hsm has been started before generating an event against the hsm
        if(theAgentHSM != null && valueObject instanceof Long)
        {
            Long newRunTimeRunWarningSettingValue = (Long)valueObject;

            // The boxed value is unboxed for this comparison, so it compares numbers, not
            // references.
            if(newRunTimeRunWarningSettingValue != thePrevLowRunTimeRunWarningSettingValue)
            {
                theLogger.debug(String.format("LowRuntimeRunWarningSetting (%s) changed from %d to %d", usage, thePrevLowRunTimeRunWarningSettingValue, newRunTimeRunWarningSettingValue));
            }
            // The setting is cached only when a state machine is present and the value is a Long.
            // Otherwise the previous setting is kept.
            thePrevLowRunTimeRunWarningSettingValue = newRunTimeRunWarningSettingValue;
        }
        else
            theLogger.debug("expected a long value for LowRunTimeRunWarningSetting");
    }
        
    /**
     *  This function tests a bit within a bit field value.
     *  @param bitFieldValue The value to be tested; invalid (negative) values never have a bit set
     *  @param bitToCheckMask The mask of the bit to be tested
     **/
    private boolean testBitfieldBit(long bitFieldValue, long bitToCheckMask)
    {
        boolean foundBit = false;
        
        // Negative values, including kInvalidValue, never report a bit set. A multi-bit mask is
        // true only when every bit in it is set.
        if(bitFieldValue > kInvalidValue)
        {    
            foundBit = (bitFieldValue & bitToCheckMask) == bitToCheckMask;
        }
        
        return(foundBit);
    }

    /**
     * Resets cached values on communication changes and when leaving a self test or run time calibration.
     * @param aSignal The state transition signal
     */
    @Override
    public void stateTransitionNotify(StateTransitionSignal aSignal)
    {
        theLogger.debug(String.format("stateTransitionNotify() -called",aSignal));
        
        switch(aSignal)
        {
            // On loss or re-establishment of communication, all cached history is cleared so stale
            // values cannot trigger transitions once data flows again.
            case XXX_TO_NO_COMM:
            case INIT_TO_COMM_EST:
            case XXX_TO_COMM_EST:
                theLogger.debug("UpsHSMSignalGenerator - received no comms signal resetting monitored values.");
                resetTheMonitoredValues();
                break;
                
            // On leaving a test state, only the status, input and runtime values are cleared. The
            // test status values and the warning setting are kept, so the test edges and the
            // battery comparison still work.
            case RUN_TIME_CALIBRATION_TEST_PENDING_TO_XXX:
            case SELF_TEST_PENDING_TO_XXX:
                theLogger.debug("UpsHSMSignalGenerator - transitioning from SelfTest/RTC " +
                                 "resetting cached runtime value so that if required the runtime remaining " +
                                 "signals get generated again.");
                resetTheRuntimeAndUpsStatusvalues();
                break;
                
            default:
                break;
        }
    }
    
    /**
     * 
     * Resets ONLY the runtime remaining and upsstatus monitored values.  To be called as a result of entering a test.  This 
     * causes the runtime remaining event to be re-generated/notified upon test completion.
     */
    private void resetTheRuntimeAndUpsStatusvalues()
    {
        synchronized (theMonitoredValuesLock)
        {
            // Clearing the UPS status lets the next report fire its online or bypass events again.
            // Clearing the runtime value and setting the charge state to UNKNOWN makes the battery
            // event fire again once a fresh runtime value arrives.
            thePrevUPSStatus_BFValue = kInvalidValue;
            thePrevInputStatus_BFValue = kInvalidValue;
            thePrevRunTimeRemainingValue = kInvalidValue;            
            thePrevBatteryChargeState = AgentHsmSignal.UNKNOWN;
        }
    }

    @Override
    public void setIsLynxDSP(boolean isLynxDSP)
    {
        // Read by generateUPSStatus_BF_Events on every status change to choose the bypass
        // decoding.
        theIsLynxDSP = isLynxDSP;
    }


    /**
     *  Interface reference to the Hierarchical State Machine which this listener controls events for
     **/
    private IAgentHsm theAgentHSM;
    
    /**
     *  Lock to ensure that state changes are fully implemented 
     **/
    private static final Object theMonitoredValuesLock = new Object();
    
    /**
     *  Stores the previous values for UPS Status.  Used to test for changes
     **/
    private static final long kInvalidValue = -1;
    private long thePrevUPSStatus_BFValue = kInvalidValue;
    private long thePrevInputStatus_BFValue = kInvalidValue;
    private long thePrevReplaceBatteryTestStatus_BFValue = kInvalidValue;
    private long thePrevRunTimeCalibrationStatus_BFValue = kInvalidValue;
    private long thePrevRunTimeRemainingValue = kInvalidValue;
    private long thePrevLowRunTimeRunWarningSettingValue = kInvalidValue;
    private AgentHsmSignal thePrevBatteryChargeState = AgentHsmSignal.UNKNOWN;
    
    private boolean theIsLynxDSP = false;
    
    /**
     *  Interface to the microlink slave configuration data item used to configure this listener
     **/
    private IMicrolinkSlaveConfigData theMicrolinkSlaveConfigData;
    
    /**
     * Contains model-specific information relating to this UPS. Obtained via DataModelRegistry
     */
    private IUPSCapabilities theUPSCapabilitiesDataModel;

}
