package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.ObjectId;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the per-power-source status of an aggregator, plus the last state it reported for each
 * condition. Per-source values are kept in parallel arrays that share one index per power source.
 */
public class AggregatorState
{
   // variable declarations
    private boolean theMonitoringStarted[];
    /**
     * Every per-source array is replaced by initializeState. Before the first call they are null,
     * so any getter or setter used then returns null or throws NullPointerException.
     */
    private boolean thePowerSourceReported[];
    private boolean theAvailableToPowerLoad[];
    private boolean theCommEstablished[];
    private boolean theNetCommEstablished[];
    private boolean theOnBattery[];
    private boolean theLowBattery[];
    private boolean theDischarged[];
    private boolean theOverload[];
    private boolean theInternalTempOK[];
    private boolean theOnBypass[];
    // reason for being on bypass (one of the kByPassReason values)
    private int theOnBypassReason[];
    public static final int kByPassReasonNone = 0;
    public static final int kByPassReasonManual = 1;
    public static final int kByPassReasonOverload = 2;
    private boolean thePowerSourceOff[];
    private boolean theHotStandby[];
    private boolean theBatteryNeedsReplacing[];
    private boolean theBatteryDisconnected[];
    private boolean theOnSmartTrim[];
    private boolean theOnSmartBoost[];
    private boolean theBypassSwitchFailed[];
    private boolean theMinLoadCapabilityLost[];
    private boolean theMinRedundancyLost[];
	private boolean theFanFailed[];
    private boolean theUpsModuleFailed[];
    private boolean theUpsTurnOffInitiated[];
    private boolean thePowerOff[];

    /**
     * Per-source load values, summed by getTotalLoad.
     */
    private int theLoad[];
    /**
     * Set through setUnitsRequiredForLoad. It is reset to 0 by initializeState.
     */
    private int theUnitsRequiredForLoad;

    /**
     * Maps ObjectId keys to Boolean flags. Lookups depend on ObjectId equality and hashing. It is
     * null until initializeState runs.
     */
    private Map theEventsStatus = null;

    // numeric values for overload state
    public static final int kOverloadNoReport = 0;
    public static final int kNotOverloaded = 1;
    public static final int kOverloaded = 2;
    private int theLastReportedOverloadState;

    /**
     * Starts at 1 after initializeState, not 0. setSystemRedundancyState stores any int without
     * checking it.
     */
    private int theSystemRedundancyState;

    // numeric values for communication establishment
    public static final int kNothing = 0;
    public static final int kCommEstablished = 1;
    public static final int kCommLost = 2;
    public static final int kCommLostWhileOnBattery = 3;
    public static final int kNetCommLost = 4;
    private int theLastReportedCommState;

    // numeric values for battery state
    public static final int kLineNoReport = 0;
    public static final int kOnline = 1;
    public static final int kOnBattery = 2;
    private int theLastReportedBatteryState;

    // numeric values for discharge state
    public static final int kDischargeNoReport = 0;
    public static final int kNotDischarged = 1;
    public static final int kDischarged = 2;
    private int theLastReportedDischargeState;

    // numeric values for low battery state
    public static final int kLowBatteryNotReported = 0;
    public static final int kLowBatteryReported = 1;
    private int theLastReportedLowBatteryState;

    // numeric values for battery needs replacing state
    public static final int kBatteryNeedsReplacingNoReport = 0;
    public static final int kBatteryReplaced = 1;
    public static final int kBatteryNeedsReplacing = 2;
    private int theLastReportedBatteryNeedsReplacingState;

    // numeric values for smart trim state
    public static final int kSmartTrimNoReport = 0;
    public static final int kReturnedFromSmartTrim = 1;
    public static final int kOnSmartTrim = 2;
    private int theLastReportedBatteryDisconnectedState;

    // numeric values for battery disconnected state
    public static final int kBatteryDisconnectedNoReport = 0;
    public static final int kBatteryReconnected = 1;
    public static final int kBatteryDisconnected = 2;
    private int theLastReportedSmartTrimState;

    // numeric values for smart boost state
    public static final int kSmartBoostNoReport = 0;
    public static final int kReturnedFromSmartBoost = 1;
    public static final int kOnSmartBoost = 2;
    private int theLastReportedSmartBoostState;

    private boolean theMonitoringStartedReportedState;
    /**
     * initializeState does not touch this field, so the text survives a reset.
     */
    private String theMonitoringStartedText = null;

    // numeric values for internal temp state
    public static final int kTempNoReport = 0;
    public static final int kTempOK = 1;
    public static final int kTempNotOK = 2;
    private int theLastReportedInternalTempState;

    // numeric values for bypass switch state
    public static final int kBypassSwitchNoReport = 0;
    public static final int kBypassSwitchFailed = 1;
    public static final int kBypassSwitchReplaced = 2;
    private int theLastReportedBypassSwitchState;

    // numeric values for min load capability state
    public static final int kMinLoadCapabilityNoReport = 0;
    public static final int kMinLoadCapabilityLost = 1;
    public static final int kMinLoadCapabilityRestored = 2;
    private int theLastReportedMinLoadCapabilityState;

    // numeric values for min redundancy state
    public static final int kMinRedundancyNoReport = 0;
    public static final int kMinRedundancyLost = 1;
	public static final int kMinRedundancyRestored = 2;
    private int theLastReportedMinRedundancyState;

    // numeric values for fan state
    public static final int kFanNoReport = 0;
    public static final int kFanFailed = 1;
	public static final int kFanReplaced = 2;
    private int theLastReportedFanState;

    // numeric values for ups module state
    public static final int kUpsModuleNoReport = 0;
    public static final int kUpsModuleFailed = 1;
	public static final int kUpsModuleRepaired = 2;
    private int theLastReportedUpsModuleState;

    // numeric values for ups turn off state
    public static final int kUpsTurnOffNoReport = 0;
    public static final int kUpsTurnOffInitiated = 1;
    private int theLastReportedUpsTurnOffState;

    // numeric values for Multiple critical event state
    public static final int kMultipleCriticalEventNoReport = 0;
    public static final int kMultipleCriticalEventOccurred = 1;
    public static final int kMultipleCriticalEventResolved = 2;
    private int theLastReportedMultipleCriticalEventState;

    // numeric values for Single critical event state
	public static final int kSinglePowerNoReport = 0;
    public static final int kSinglePowerRestored = 1;
    public static final int kSinglePowerFailed = 2;
    private int theLastReportedSinglePowerState;

    // numeric values for power off state
	public static final int kPowerOffNoReport = 0;
    public static final int kPowerOffRestored = 1;
    public static final int kPowerOff = 2;
    private int theLastReportedPowerOffState;

    /**
     * initializeState - this method groups together the common resetting of instance variables
     * when the state is initialized or reset.
     * @param numberOfPowerSources - number of power sources in the scope of the aggregator
     */
   	public void initializeState(int numberOfPowerSources) {

        // Replacing the map drops every event flag. isEventActive then returns false for all ids
        // until they are set again.
        theEventsStatus = new HashMap();

        // Every array gets length numberOfPowerSources. Valid indices are 0 to
        // numberOfPowerSources-1, and other indices throw ArrayIndexOutOfBoundsException. A count
        // of 0 gives empty arrays, and a negative count throws NegativeArraySizeException.
        // References handed out earlier by the getters still point to the old arrays.
        thePowerSourceReported = new boolean[numberOfPowerSources];
        // Not covered by the loop below. Its entries keep the Java default of false.
        theMonitoringStarted = new boolean[numberOfPowerSources];
        theAvailableToPowerLoad = new boolean[numberOfPowerSources];
		theCommEstablished = new boolean[numberOfPowerSources];
		theNetCommEstablished = new boolean[numberOfPowerSources];
		theOnBattery = new boolean[numberOfPowerSources];
        theLowBattery = new boolean[numberOfPowerSources];
        theOverload = new boolean[numberOfPowerSources];
        thePowerSourceOff = new boolean[numberOfPowerSources];
        theHotStandby = new boolean[numberOfPowerSources];
        theBatteryNeedsReplacing = new boolean[numberOfPowerSources];
        theBatteryDisconnected = new boolean[numberOfPowerSources];
		theOnSmartTrim = new boolean[numberOfPowerSources];
		theOnSmartBoost = new boolean[numberOfPowerSources];
		theInternalTempOK = new boolean[numberOfPowerSources];
		theOnBypass = new boolean[numberOfPowerSources];
        theOnBypassReason = new int[numberOfPowerSources];
        // Not covered by the loop below either. A new boolean array is all false, so these entries
        // start false.
        theDischarged = new boolean[numberOfPowerSources];
		theBypassSwitchFailed = new boolean[numberOfPowerSources];
		theMinLoadCapabilityLost = new boolean[numberOfPowerSources];
		theMinRedundancyLost = new boolean[numberOfPowerSources];
		theFanFailed = new boolean[numberOfPowerSources];
        theUpsModuleFailed = new boolean[numberOfPowerSources];
        theUpsTurnOffInitiated = new boolean[numberOfPowerSources];
		theLoad = new int[numberOfPowerSources];
        thePowerOff = new boolean[numberOfPowerSources];

		for (int i = 0; i < numberOfPowerSources; i++)
        {
            thePowerSourceReported[i] = false;
            // Each source starts as available to power the load, which is the opposite default to
            // most flags here.
            theAvailableToPowerLoad[i] = true;
			theCommEstablished[i] = false;
			theNetCommEstablished[i] = false;
            theOnBattery[i] = false;
            theLowBattery[i] = false;
            theOverload[i] = false;
            // Internal temperature starts as OK, so a source reads healthy until a report says
            // otherwise.
            theInternalTempOK[i] = true;
            theOnBypass[i] = false;
            theOnBypassReason[i] = kByPassReasonNone;
            thePowerSourceOff[i] = false;
            theHotStandby[i] = false;
            theBatteryNeedsReplacing[i] = false;
            theBatteryDisconnected[i] = false;
            theOnSmartTrim[i] = false;
            theOnSmartBoost[i] = false;
            theBypassSwitchFailed[i] = false;
			theMinLoadCapabilityLost[i] = false;
			theMinRedundancyLost[i] = false;
			theFanFailed[i] = false;
            theUpsModuleFailed[i] = false;
            theUpsTurnOffInitiated[i] = false;
            theLoad[i] = 0;
            thePowerOff[i] = false;
        }

		theUnitsRequiredForLoad = 0;

        // Each last-reported value goes back to its no-report constant, so the next real condition
        // is seen as a change.
        theSystemRedundancyState	= 1;
        theLastReportedOverloadState		= kOverloadNoReport;
        theLastReportedCommState			= kNothing;
        theLastReportedBatteryState			= kLineNoReport;
        theLastReportedLowBatteryState		= kLowBatteryNotReported;
        theLastReportedInternalTempState	= kTempNoReport;
        theLastReportedDischargeState		= kDischargeNoReport;
        theLastReportedBatteryNeedsReplacingState = kBatteryNeedsReplacingNoReport;
        theLastReportedBatteryDisconnectedState = kBatteryDisconnectedNoReport;
        theLastReportedSmartTrimState		= kSmartTrimNoReport;
        theLastReportedSmartBoostState		= kSmartBoostNoReport;
        // This is a plain flag rather than a constant family. False means monitoring start has not
        // been reported.
        theMonitoringStartedReportedState	= false;
        theLastReportedBypassSwitchState	= kBypassSwitchNoReport;
		theLastReportedMinLoadCapabilityState = kMinLoadCapabilityNoReport;
		theLastReportedMinRedundancyState	  = kMinRedundancyNoReport;
        theLastReportedFanState				= kFanNoReport;
        theLastReportedUpsModuleState		= kUpsModuleNoReport;
        theLastReportedUpsTurnOffState      = kUpsTurnOffNoReport;
        theLastReportedMultipleCriticalEventState	= kMultipleCriticalEventNoReport;
        theLastReportedSinglePowerState		= kSinglePowerNoReport;
        theLastReportedPowerOffState		= kPowerOffNoReport;
		}

    /**
     * getPowerSourceReported - returns the value of thePowerSourceReported
     *
     */
    public boolean[] getPowerSourceReported(){
        return thePowerSourceReported;
    }
    /**
     * getMonitoringStarted - returns the value of theMonitoringStarted
     *
     */
    public boolean[] getMonitoringStarted(){
        return theMonitoringStarted;
    }

    /**
     * getAvailableToPowerLoad - returns the value of theAvailableToPowerLoad
     */
    public boolean[] getAvailableToPowerLoad(){
        return theAvailableToPowerLoad;
    }

	/**
	 * getCommEstablished - returns the value of theCommEstablished
	 */
	public boolean[] getCommEstablished() {
		return theCommEstablished;
	}

	/**
	 * getNetCommEstablished - returns the value of theNetCommEstablished
	 */
	public boolean[] getNetCommEstablished() {
		return theNetCommEstablished;
	}

    /**
     * getOnBattery - returns the value of theOnBattery
     */
    public boolean[] getOnBattery(){
        return theOnBattery;
    }

    /**
     * getLowBattery - returns the value of theLowBattery
     */
    public boolean[] getLowBattery(){
        return theLowBattery;
    }

    /**
     * getDischarged - returns the value of theDischarged
     */
    public boolean[] getDischarged(){
        return theDischarged;
    }

    /**
     * getOverload - returns the value of theOverload
     */
    public boolean[] getOverload(){
        return theOverload;
    }

    /**
     * getInternalTempOK - returns the value of theInternalTempOK
     */
    public boolean[] getInternalTempOK(){
        return theInternalTempOK;
    }

    /**
     * getOnBypass - returns the value of theOnBypass
     */
    public boolean[] getOnBypass(){
        return theOnBypass;
    }

    /**
     * getOnBypassReason - returns the value of theOnBypassReason
     */
    public int[] getOnBypassReason(){
        return theOnBypassReason;
    }

    /**
     * getPowerSourceOff - returns the value of thePowerSourceOff
     */
    public boolean[] getPowerSourceOff(){
        return thePowerSourceOff;
    }

    /**
     * getHotStandby - returns the value of theHotStandby
     */
    public boolean[] getHotStandby(){
        return theHotStandby;
    }

    /**
     * getBatteryNeedsReplacing - returns the value of theBatteryNeedsReplacing
     */
    public boolean[] getBatteryNeedsReplacing(){
        return theBatteryNeedsReplacing;
    }

    /**
     * getBatteryDisconnected - returns the value of theBatteryDisconnected
     */
    public boolean[] getBatteryDisconnected(){
        return theBatteryDisconnected;
    }

    /**
     * getOnSmartTrim - returns the value of theOnSmartTrim
     */
    public boolean[] getOnSmartTrim(){
        return theOnSmartTrim;
    }

    /**
     * getOnSmartBoost - returns the value of theOnSmartBoost
     */
    public boolean[] getOnSmartBoost(){
        return theOnSmartBoost;
    }

	/**
     * getBypassSwitchFailed - returns the value of theBypassSwitchFailed
     */
   public boolean[] getBypassSwitchFailed() {
		return theBypassSwitchFailed;
    }

    /**
     * getMinLoadCapabilityLost - returns the value of theMinLoadCapabilityLost
     */
    public boolean[] getMinLoadCapabilityLost() {
		return theMinLoadCapabilityLost;
    }

	 /**
     * getMinRedundancyLost - returns the value of theMinRedundancyLost
     */
    public boolean[] getMinRedundancyLost() {
		return theMinRedundancyLost;
    }

	/**
	 * getFanFailed - returns the value of theFanFailed
	 */
	public boolean[] getFanFailed() {
		return theFanFailed;
	}

	/**
	 * getUpsModuleFailed - returns the value of theUpsModuleFailed
	 */
	public boolean[] getUpsModuleFailed() {
		return theUpsModuleFailed;
	}

	/**
	 * getUpsTurnOffInitiated - returns the value of theUpsTurnOffInitiated
	 */
	public boolean[] getUpsTurnOffInitiated() {
		return theUpsTurnOffInitiated;
	}

   /**
     * getPowerOff - returns the value of thePowerOff
     */
    public boolean[] getPowerOff(){
        return thePowerOff;
    }


    /**
     * getTotalLoad - returns the sum value of theLoad
     */
	public int getTotalLoad(){
		int totalLoad = 0;
		for(int i = 0; i < theLoad.length ; i++) {
			totalLoad = totalLoad + theLoad[i];		
		}
		return totalLoad;
    }

	/**
     * getUnitsRequiredForLoad - returns the value of theUnitsRequiredForLoad
     */
    public int getUnitsRequiredForLoad(){
        return theUnitsRequiredForLoad;
    }

    /**
     * getSystemRedundancyState - returns the value of theSystemRedundancyState
     */
    public int getSystemRedundancyState(){
        return theSystemRedundancyState;
    }

    /**
     * getLastReportedOverloadState - returns the value of theLastReportedOverloadState
     */
    public int getLastReportedOverloadState(){
        return theLastReportedOverloadState;
    }

    /**
     * getLastReportedCommState - returns the value of theLastReportedCommState
     */
    public int getLastReportedCommState(){
        return theLastReportedCommState;
    }

    /**
     * getLastReportedBatteryState - returns the value of theLastReportedBatteryState
     */
    public int getLastReportedBatteryState(){
        return theLastReportedBatteryState;
    }

    /**
     * getLastReportedLowBatteryState - returns the value of theLastReportedLowBatteryState
     */
    public int getLastReportedLowBatteryState(){
        return theLastReportedLowBatteryState;
    }

    /**
     * getLastReportedDischargeState - returns the value of theLastReportedDischargeState
     */
    public int getLastReportedDischargeState(){
        return theLastReportedDischargeState;
    }

    /**
     * getLastReportedBatteryNeedsReplacingState - returns the value of theLastReportedBatteryNeedsReplacingState
     */
    public int getLastReportedBatteryNeedsReplacingState(){
        return theLastReportedBatteryNeedsReplacingState;
    }

    /**
     * getLastReportedBatteryDisconnectedState - returns the value of theLastReportedBatteryDisconnectedState
     */
    public int getLastReportedBatteryDisconnectedState(){
        return theLastReportedBatteryDisconnectedState;
    }

    /**
     * getLastReportedSmartTrimState - returns the value of theLastReportedSmartTrimState
     */
    public int getLastReportedSmartTrimState(){
        return theLastReportedSmartTrimState;
    }

    /**
     * getLastReportedSmartBoostState - returns the value of theLastReportedSmartBoostState
     */
    public int getLastReportedSmartBoostState(){
        return theLastReportedSmartBoostState;
    }

    /**
     * getLastReportedInternalTempState - returns the value of theLastReportedInternalTempState
     */
    public int getLastReportedInternalTempState(){
        return theLastReportedInternalTempState;
    }

    /**
     * getLastReportedBypassSwitchState - returns the value of theLastReportedBypassSwitchState
     */
    public int getLastReportedBypassSwitchState(){
        return theLastReportedBypassSwitchState;
    }

    /**
     * getLastReportedMinLoadCapabilityState - returns the value of theLastReportedMinLoadCapabilityState
     */
    public int getLastReportedMinLoadCapabilityState(){
        return theLastReportedMinLoadCapabilityState;
    }

    /**
     * getLastReportedMinRedundancyState - returns the value of theLastReportedMinRedundancyState
     */
    public int getLastReportedMinRedundancyState(){
        return theLastReportedMinRedundancyState;
    }

    /**
     * getLastReportedFanState - returns the value of theLastReportedFanState
     */
    public int getLastReportedFanState(){
        return theLastReportedFanState;
    }

    /**
     * getLastReportedUpsModuleState - returns the value of theLastReportedUpsModuleState
     */
    public int getLastReportedUpsModuleState(){
        return theLastReportedUpsModuleState;
    }

    /**
     * getLastReportedUpsTurnOffState - returns the value of theLastReportedUpsTurnOffState
     */
    public int getLastReportedUpsTurnOffState(){
        return theLastReportedUpsTurnOffState;
    }

    public boolean getMonitoringStartedReportedState() { return theMonitoringStartedReportedState; }

    /**
     * getLastReportedMultipleCriticalEventState - returns the value of theLastReportedMultipleCriticalEventState
     */
    public int getLastReportedMultipleCriticalEventState(){
		return theLastReportedMultipleCriticalEventState;
	}

    /**
     * getLastReportedSinglePowerState - returns the value of theLastReportedSinglePowerState
     */
    public int getLastReportedSinglePowerState(){
    	return theLastReportedSinglePowerState;
	}

    /**
     * getLastReportedPowerOffState - returns the value of theLastReportedPowerOffState
     */
    public int getLastReportedPowerOffState(){
		return theLastReportedPowerOffState;
	}

    /**
     * getMonitoringStartedText - returns the value of theMonitoringStartedText
     */
    public String getMonitoringStartedText() { return theMonitoringStartedText; }

    /**
     * setPowerSourceReported - set the value of thePowerSourceReported
     */
    public void setPowerSourceReported(int index, boolean value){
        thePowerSourceReported[index] = value;
    }
    /**
     * setMonitoringStarted - set the value of theMonitoringStarted
     */
    public void setMonitoringStarted(int index, boolean value){
        theMonitoringStarted[index] = value;
    }

    /**
     * setAvailableToPowerLoad - set the value of theAvailableToPowerLoad
     */
    public void setAvailableToPowerLoad(int index, boolean value){
        theAvailableToPowerLoad[index] = value;
    }

    /**
     * setCommEstablished - set the value of theCommEstablished
     */
    public void setCommEstablished(int index, boolean value) {
        theCommEstablished[index] = value;
    }

	/**
	 * setNetCommEstablished - set the value of theNetCommEstablished
	 */
	public void setNetCommEstablished(int index, boolean value) {
        theNetCommEstablished[index] = value;
    }

    /**
     * setOnBattery - set the value of theOnBattery
     */
    public void setOnBattery(int index, boolean value){
        theOnBattery[index] = value;
    }

    /**
     * setLowBattery - set the value of theLowBattery
     */
    public void setLowBattery(int index, boolean value){
        theLowBattery[index] = value;
    }

    /**
     * setDischarged - set the value of theDischarged
     */
    public void setDischarged(int index, boolean value){
        theDischarged[index] = value;
    }

    /**
     * setBatteryNeedsReplacing - set the value of theBatteryNeedsReplacing
     */
    public void setBatteryNeedsReplacing(int index, boolean value){
        theBatteryNeedsReplacing[index] = value;
    }

    /**
     * setBatteryDisconnected - set the value of theBatteryDisconnected
     */
    public void setBatteryDisconnected(int index, boolean value){
        theBatteryDisconnected[index] = value;
    }

    /**
     * setOnSmartTrim - set the value of theOnSmartTrim
     */
    public void setOnSmartTrim(int index, boolean value){
        theOnSmartTrim[index] = value;
    }

    /**
     * setOnSmartBoost - set the value of theOnSmartBoost
     */
    public void setOnSmartBoost(int index, boolean value){
        theOnSmartBoost[index] = value;
    }

    /**
     * setOverload - set the value of theOverload
     */
    public void setOverload(int index, boolean value){
        theOverload[index] = value;
    }

    /**
     * setPowerSourceOff - set the value of thePowerSourceOff
     */
    public void setPowerSourceOff(int index, boolean value){
        thePowerSourceOff[index] = value;
    }

    /**
     * setHotStandby - set the value of theHotStandby
     */
    public void setHotStandby(int index, boolean value){
        theHotStandby[index] = value;
    }

    /**
     * setInternalTempOK - set the value of theInternalTempOK
     */
    public void setInternalTempOK(int index, boolean value){
        theInternalTempOK[index] = value;
    }

    /**
     * setOnBypass - set the value of theOnBypass
     */
    public void setOnBypass(int index, boolean value){
        theOnBypass[index] = value;
    }

    /**
     * setOnBypassReason - set the value of theOnBypassReason
     */
    public void setOnBypassReason(int index, int value){
        // The value is stored unchecked. The intended values are the kByPassReason constants.
        theOnBypassReason[index] = value;
    }


	/**
     * setBypassSwitchFailed - set the value of theBypassSwitchFailed
     */
    public void setBypassSwitchFailed(int index, boolean value){
        theBypassSwitchFailed[index] = value;
    }

	/**
     * setMinLoadCapabilityLost - set the value of theMinLoadCapabilityLost
     */
    public void setMinLoadCapabilityLost(int index, boolean value){
        theMinLoadCapabilityLost[index] = value;
    }

	/**
     * setMinRedundancyLost - set the value of theMinRedundancyLost
     */
    public void setMinRedundancyLost(int index, boolean value){
        theMinRedundancyLost[index] = value;
    }

    /**
	 * setFanFailed - set the value of theFanFailed
	 */
	public void setFanFailed(int index, boolean value) {
		theFanFailed[index] = value;
	}

    /**
	 * setUpsModuleFailed - set the value of theUpsModuleFailed
	 */
	public void setUpsModuleFailed(int index, boolean value) {
		theUpsModuleFailed[index] = value;
	}

    /**
	 * setUpsTurnOffInitiated - set the value of theUpsTurnOffInitiated
	 */
	public void setUpsTurnOffInitiated(int index, boolean value) {
		theUpsTurnOffInitiated[index] = value;
	}

	/**
     * setLoad - set the value of theLoad
     */
	public void setLoad(int index, int value){
        theLoad[index] = value;
    }

	/**
     * setPowerOff - set the value of thePowerOff
     */
    public void setPowerOff(int index, boolean value){
        thePowerOff[index] = value;
    }

    /**
     * setUnitsRequiredForLoad - set the value of theUnitsRequiredForLoad
     */

    public void setUnitsRequiredForLoad(int index){

        theUnitsRequiredForLoad = index;
    }

    /**
     * setSystemRedundancyState - set the value of theSystemRedundancyState
     */

    public void setSystemRedundancyState(int index){
        theSystemRedundancyState= index;
    }

    /**
     * setLastReportedOverloadState - set the value of theLastReportedOverloadState
     */
    public void setLastReportedOverloadState(int index){
        theLastReportedOverloadState= index;
    }

    /**
     * setLastReportedCommState - set the value of theLastReportedCommState
     */
    public void setLastReportedCommState(int index){
        theLastReportedCommState= index;
    }

    /**
     * setLastReportedBatteryState - set the value of theLastReportedBatteryState
     */
    public void setLastReportedBatteryState(int index){
        theLastReportedBatteryState= index;
    }

    /**
     * setLastReportedDischargeState - set the value of theLastReportedDischargeState
     */
    public void setLastReportedDischargeState(int index){
        theLastReportedDischargeState = index;
    }

    /**
     * setLastReportedBatteryNeedsReplacingState - set the value of theLastReportedBatteryNeedsReplacingState
     */
    public void setLastReportedBatteryNeedsReplacingState(int index){
        theLastReportedBatteryNeedsReplacingState = index;
    }

    /**
     * setLastReportedBatteryDisconnectedState - set the value of theLastReportedBatteryDisconnectedState
     */
    public void setLastReportedBatteryDisconnectedState(int index){
        theLastReportedBatteryDisconnectedState = index;
    }

    /**
     * setLastReportedSmartTrimState - set the value of theLastReportedSmartTrimState
     */
    public void setLastReportedSmartTrimState(int index){
        theLastReportedSmartTrimState = index;
    }

    /**
     * setLastReportedSmartBoostState - set the value of theLastReportedSmartBoostState
     */
    public void setLastReportedSmartBoostState(int index){
        theLastReportedSmartBoostState = index;
    }

    /**
     * setLastReportedLowBatteryState - set the value of theLastReportedLowBatteryState
     */
    public void setLastReportedLowBatteryState(int index) {
        theLastReportedLowBatteryState = index;
    }

    /**
     * setLastReportedInternalTempState - set the value of theLastReportedInternalTempState
     */
    public void setLastReportedInternalTempState(int index) {
        theLastReportedInternalTempState = index;
    }

    /**
     * setLastReportedBypassSwitchState - set the value of theLastReportedBypassSwitchState
     */
    public void setLastReportedBypassSwitchState(int index) {
        theLastReportedBypassSwitchState = index;
    }

    /**
     * setLastReportedMinLoadCapabilityState - set the value of theLastReportedMinLoadCapabilityState
     */
    public void setLastReportedMinLoadCapabilityState(int index) {
        theLastReportedMinLoadCapabilityState = index;
    }

    /**
     * setLastReportedMinRedundancyState - set the value of theLastReportedMinRedundancyState
     */
    public void setLastReportedMinRedundancyState(int index) {
        theLastReportedMinRedundancyState = index;
    }

    /**
     * setLastReportedFanState - set the value of theLastReportedFanState
     */
    public void setLastReportedFanState(int index) {
        theLastReportedFanState = index;
    }

  	/**
	 * setLastReportedUpsModuleState - set the value of theLastReportedUpsModuleState
	 */
	public void setLastReportedUpsModuleState(int index) {
		theLastReportedUpsModuleState = index;
	}

    /**
     * setLastReportedUpsTurnOffState - set the value of theLastReportedUpsTurnOffState
     */
    public void setLastReportedUpsTurnOffState(int index) {
        theLastReportedUpsTurnOffState = index;
    }

    public void setMonitoringStartedReportedState(boolean value) { theMonitoringStartedReportedState = value; }

    /**
	 * setLastReportedMultipleCriticalEventState - set the value of theLastReportedMultipleCriticalEventState
	 */
	public void setLastReportedMultipleCriticalEventState(int index) {
		theLastReportedMultipleCriticalEventState = index;
	}

    /**
     * setLastReportedSinglePowerState - set the value of theLastReportedSinglePowerState
     */
    public void setLastReportedSinglePowerState(int index) {
    	theLastReportedSinglePowerState = index;
	}

    /**
     * setLastReportedPowerOffState - set the value of theLastReportedPowerOffState
     */
    public void setLastReportedPowerOffState(int index) {
    	theLastReportedPowerOffState = index;
	}

    public void setMonitoringStartedText(String text) { theMonitoringStartedText = text; }

    /**
	 * setEventActive
	 * This method sets a flag in the EventsStatus list
	 * to indicate the active status of an event based on its Id
     * @param Id of the event
	 */
    public void setEventActive(ObjectId Id, boolean value) {
        theEventsStatus.put(Id, new Boolean(value));
	}

    /**
     * isEventActive
     * This method returns the active status of an event
     * based on its Id
     * @param Id of the event
     */
    public boolean isEventActive(ObjectId Id) {
        // An id that was never set yields false, the same as an id explicitly set to false.
        boolean result = false;
        Object tempObject;
        tempObject = theEventsStatus.get(Id);
        if ( tempObject instanceof Boolean ) {
            result = ((Boolean)tempObject).booleanValue();
	    }
        return result;
	}

    /**
     * any
     * This returns true if any fields contain a given value
     * @param fields An array indicating the field
     * @param value The value desired
     */
    public boolean any(boolean fields[], boolean value) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * all
     * This returns true if all fields contain a given value
     * @param fields An array indicating the field
     * @param value The value desired
     */
    public boolean all(boolean fields[], boolean value) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != value) {
                return false;
            }
        }
        return true;
    }

    /**
     * and
     * This performs an AND operation on two arrays, returning a new array
     */
    public boolean[] and(boolean array1[], boolean array2[]) {
        boolean returnArray[] = new boolean[array1.length];
        for (int i = 0; i < array1.length; i++) {
            returnArray[i] = array1[i] && array2[i];
        }
        return returnArray;
    }

    /**
     * not
     * This reverses the sense on an entire array
     */
    public boolean[] not(boolean array[]) {
        boolean returnArray[] = new boolean[array.length];
        for (int i = 0; i < array.length; i++) {
            returnArray[i] = !array[i];
        }
        return returnArray;
    }

    /**
     * find_matches
     * This method counts the matches between an array and a single value
     */

    public int find_matches(boolean array[], boolean value) {
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * find_matches
     * This method counts the matches between an array and a single value
     */

    public int find_matches(int array[], int value) {
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                count++;
            }
        }
        return count;
    }
} // AggregatorState class
