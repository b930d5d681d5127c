/*
 * Holds the shared status of a group of power sources for one aggregator: 24 per-source maps keyed
 * by an integer source index, the last state value reported for each alarm category, and a few
 * system-wide counters and flags. Callers register a source with initialisePS, or implicitly
 * through any per-source setter, then update it through the setters and read snapshots as arrays
 * whose position i is source index i. The static array helpers (and, or, not, any, all,
 * find_matches) combine those snapshots, as getStatusOK and checkOffInitiatedbyPCNS do. Every map
 * is null until initializeState runs, which is why the constructor calls it before anything else.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.ObjectId;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only initialisePS, removePS and the two array builders lock on this instance; the other getters
 * and setters read and write fields without locking.
 */
public class AggregatorState {
	private static final Logger logger = LogManager.getLogger(AggregatorState.class);
	
	/**
	 * The per-source maps from here down to theLoad share one key set. initialisePS adds an index
	 * to every one of them and removePS removes it from every one, so their sizes stay equal,
	 * which getStatusOK relies on when it combines their arrays element by element.
	 * theOffInitiatedbyPCNS is the only field in this run that is not a map.
	 */
	private Map<Integer, Boolean> thePowerSourceReported;
	private Map<Integer, Boolean> theMonitoringStarted;
	private Map<Integer, Boolean> theAvailableToPowerLoad;
	private Map<Integer, Boolean> theCommEstablished;
	private Map<Integer, Boolean> theNetCommEstablished;
	private Map<Integer, Boolean> theOnBattery;
	private Map<Integer, Boolean> theLowBattery;
	private Map<Integer, Boolean> theDischarged;
	private Map<Integer, Boolean> theOverload;
	private Map<Integer, Boolean> theInternalTempOK;
	private Map<Integer, Boolean> theOnBypass;
	private Map<Integer, Boolean> theOnManualBypass;
	/**
	 * Holds a kByPassReason constant per source rather than a flag, starting at kByPassReasonNone.
	 */
	private Map<Integer, Integer> theOnBypassReason;
	private Map<Integer, Boolean> thePowerSourceOff;
	private Map<Integer, Boolean> theMinRedundancyLost;
	private Map<Integer, Boolean> theParallelRedundancyLost;
	private Map<Integer, Boolean> theHotStandby;
	private Map<Integer, Boolean> theBypassSwitchFailed;
	private Map<Integer, Boolean> theMinLoadCapabilityLost;
	private Map<Integer, Boolean> theUpsTurnOffInitiated;
	private Map<Integer, Boolean> theOutletTurnOffInitiated;
	/**
	 * One flag for the whole aggregator, not per source; initializeState resets it to false, and
	 * checkOffInitiatedbyPCNS clears it once no source has a turn-off in progress.
	 */
	private Boolean theOffInitiatedbyPCNS;
	private Map<Integer, Boolean> theOutletOff;
    private Map<Integer, Boolean> thePowerOff;
	/**
	 * Per-source load values, added together by getTotalLoad.
	 */
	private Map<Integer, Integer> theLoad;
	
	private int theUnitsRequiredForLoad;
	private int theSystemRedundancyState;
	/**
	 * Each theLastReported field holds one value from the matching constant group below;
	 * initializeState sets every one of them to its group's 0 value, and the setters store any int
	 * without checking it.
	 */
	private int theLastReportedOverloadState;
	private int theLastReportedCommState;
	private int theLastReportedBatteryState;
	private int theLastReportedLowBatteryState;
	private int theLastReportedBypassState;
	private int theLastReportedManualBypassState;
	private int theLastReportedDischargeState;
	private int theLastReportedInternalTempState;
	private int theLastReportedBypassSwitchState;
	private int theLastReportedMinLoadCapabilityState;
	private int theLastReportedMinRedundancyState;
	private int theLastReportedParallelRedundancyState;
	private int theLastReportedUpsTurnOffState;
	private int theLastReportedOutletTurnOffState;
    private int theLastReportedMultipleCriticalEventState;
    private int theLastReportedCriticalEventState;
    private int theLastReportedSinglePowerState;
    private int theLastReportedPowerOffState;
    /**
     * Raw count, never negative after setTotalRedundantUps; getTotalRedundantUps may report one
     * less than this.
     */
    private int theTotalRedundantUps;
    private int aggregatorIdx;
    /**
     * Starts false and initializeState leaves it alone, so it survives a reset.
     */
    private boolean shutdownOnLostRedundancy;
	private boolean theMonitoringStartedReportedState;
	private String advancedGroupName;
	/**
	 * Keyed by event ObjectId rather than source index; an event with no entry counts as inactive.
	 */
	private Map<ObjectId, Boolean> theEventsStatus;
	/**
	 * Null until setMonitoringStartedText is called; initializeState does not reset it.
	 */
	private String theMonitoringStartedText = null;
	
	
	// bypass reason enum
	public final static int kByPassReasonNone  = 0; 
	/**
	 * Because initialisePS writes kByPassReasonNone and getIntegerArray reads a missing entry as
	 * 0, an unset bypass reason reads as kByPassReasonNone.
	 */
	public final static int kByPassReasonFault = 1;
	
    // overload enum
	public final static int kOverloadNoReport = 0; 
	public final static int kNotOverloaded    = 1;
	public final static int kOverloaded       = 2;
	
	// comms enum
	public final static int kNothing                   = 0;     
	/**
	 * Values of this group are stored in theLastReportedCommState, which starts at kNothing.
	 */
	public final static int kCommEstablished           = 1;
	public final static int kCommLost                  = 2;
	public final static int kNetCommLost               = 3;
	public final static int kCommLostWhileOnBattery    = 4;
	
	// battery state enum
	public final static int kLineNoReport          = 0;
	public final static int kOnline                = 1;
	public final static int kOnBattery             = 2;
	public final static int kLostCommsOnBattery    = 3;
	
	// discharge state
	public final static int kDischargeNoReport = 0;
	public final static int kNotDischarged     = 1;
	public final static int kDischarged        = 2;
	
	// LowBattery state
	public final static int kLowBatteryNotReported = 0;
	public final static int kLowBatteryReported    = 1;
	public final static int kLowBatteryResolved    = 2;
	
    // BypassSwitch state
	public final static int kBypassSwitchNoReport  = 0;
	public final static int kBypassSwitchFailed    = 1;
	public final static int kBypassSwitchReplaced  = 2;
	
	// bypass state
	public final static int kBypassNoReport  = 0;
	public final static int kBypassEnabled   = 1;
	public final static int kBypassDisabled  = 2;
    
	// manual bypass state
	public final static int kBypassManualNoReport  = 0;
	public final static int kBypassManualEnabled   = 1;
	public final static int kBypassManualDisabled  = 2;

	//UPS Turn off State
	public final static int kUpsTurnOffNoReport  = 0;
	public final static int kUpsTurnOffInitiated = 1;

	//Outlet Turn off State
	public final static int kOutletTurnOffNoReport  = 0;
	public final static int kOutletTurnOffInitiated = 1;

	// Internal Temp enum
	public final static int kTempNoReport = 0;
	public final static int kTempOK       = 1;
	public final static int kTempNotOK    = 2;
	
	//Min Load Capability state
	public final static int kMinLoadCapabilityNoReport = 0;
	public final static int kMinLoadCapabilityLost     = 1;
	public final static int kMinLoadCapabilityRestored = 2;
	
	//Min Redundancy state
	public final static int kMinRedundancyNoReport  = 0;
	public final static int kMinRedundancyLost      = 1;
	public final static int kMinRedundancyRestored  = 2;

	//Parallel Redundancy state
	public final static int kParallelRedundancyNoReport  = 0;
	public final static int kParallelRedundancyLost      = 1;
	public final static int kParallelRedundancyRestored  = 2;

	// multiple critical event enum
	public final static int kMultipleCriticalEventNoReport     = 0;
	public final static int kMultipleCriticalEventOccurred     = 1;
	public final static int kMultipleCriticalEventResolved     = 2;
	
	// single critical event enum
	public final static int kCriticalEventNoReport     = 0;
	public final static int kCriticalEventOccurred     = 1;
	public final static int kCriticalEventResolved     = 2;

	// single power state
	public final static int kSinglePowerNoReport         = 0;
	/**
	 * In this group and the power off group the restored value is 1 and the failure value is 2,
	 * the reverse of the order used by the min redundancy and critical event groups.
	 */
	public final static int kSinglePowerRestored         = 1;
	public final static int kSinglePowerFailed           = 2;
	
	// power off state
	public final static int kPowerOffNoReport         = 0;
	public final static int kPowerOffRestored         = 1;
	public final static int kPowerOff                 = 2;
		
	/**
	 * No source exists after construction, so every array getter returns an empty array until a
	 * source is added.
	 */
	public AggregatorState() {
		logger.debug("constructor()");
		initializeState();
	}

	/**
	 * Replaces each map with a new empty one rather than clearing it, so all registered sources
	 * and event states are dropped. shutdownOnLostRedundancy, advancedGroupName and
	 * theMonitoringStartedText keep their values.
	 */
	public void initializeState() {
		logger.debug("initializeState()");

        theEventsStatus = new HashMap<ObjectId, Boolean>();

		thePowerSourceReported       = new HashMap<Integer, Boolean>();

		theMonitoringStarted  	     = new HashMap<Integer, Boolean>();
		theAvailableToPowerLoad      = new HashMap<Integer, Boolean>();
		theCommEstablished           = new HashMap<Integer, Boolean>();
		theNetCommEstablished        = new HashMap<Integer, Boolean>();
		theOnBattery                 = new HashMap<Integer, Boolean>();
		theLowBattery                = new HashMap<Integer, Boolean>();
		theOverload                  = new HashMap<Integer, Boolean>();
		thePowerSourceOff            = new HashMap<Integer, Boolean>();
		theMinRedundancyLost         = new HashMap<Integer, Boolean>();
		theParallelRedundancyLost    = new HashMap<Integer, Boolean>();
		theHotStandby                = new HashMap<Integer, Boolean>();
		theInternalTempOK            = new HashMap<Integer, Boolean>();
		theBypassSwitchFailed        = new HashMap<Integer, Boolean>();
		theMinLoadCapabilityLost     = new HashMap<Integer, Boolean>();
		theOnBypass                  = new HashMap<Integer, Boolean>();
		theOnManualBypass            = new HashMap<Integer, Boolean>();
		theOnBypassReason            = new HashMap<Integer, Integer>();
		theDischarged                = new HashMap<Integer, Boolean>();
		theUpsTurnOffInitiated       = new HashMap<Integer, Boolean>();
		theOutletTurnOffInitiated    = new HashMap<Integer, Boolean>();
		theOffInitiatedbyPCNS             = false;
		theOutletOff                 = new HashMap<Integer, Boolean>();
	    thePowerOff                  = new HashMap<Integer, Boolean>();
		
		theLoad                      = new HashMap<Integer, Integer>();
		
		theLastReportedBatteryState        = kLineNoReport;
		theLastReportedBypassState         = kBypassNoReport;
		theLastReportedManualBypassState   = kBypassManualNoReport;
		theLastReportedBypassSwitchState   = kBypassSwitchNoReport;
		theLastReportedCommState           = kNothing;
		theLastReportedDischargeState      = kDischargeNoReport;
		theLastReportedInternalTempState   = kTempNoReport;
		theLastReportedLowBatteryState     = kLowBatteryNotReported;
		theLastReportedMinLoadCapabilityState      = kMinLoadCapabilityNoReport;
		theLastReportedMinRedundancyState   = kMinRedundancyNoReport;
		theLastReportedParallelRedundancyState = kParallelRedundancyNoReport;
		theLastReportedMultipleCriticalEventState     = kMultipleCriticalEventNoReport;
		theLastReportedCriticalEventState     = kCriticalEventNoReport;
		theLastReportedOverloadState       = kOverloadNoReport;
		theLastReportedPowerOffState			   = kPowerOffNoReport;
		theLastReportedSinglePowerState 		   = kSinglePowerNoReport;
		theLastReportedUpsTurnOffState     = kUpsTurnOffNoReport;
		theLastReportedOutletTurnOffState     = kOutletTurnOffNoReport;
		theMonitoringStartedReportedState  = false;
		// The system redundancy state starts at 1, unlike the reported states, which all start at
		// 0.
		theSystemRedundancyState           = 1;
		theUnitsRequiredForLoad            = 0;
		theTotalRedundantUps               = 0;
		aggregatorIdx 					   = 0;

	}
	
	/**
	 * Writes defaults for one index into all 24 per-source maps and overwrites any values already
	 * there. Every flag starts false except net comms and internal temperature OK, which start
	 * true; the bypass reason starts at kByPassReasonNone and the load at 0. A new source
	 * therefore counts as network-connected until setNetCommEstablished(aPS, false) is called.
	 */
	synchronized public void initialisePS(int aPSIndex) {
		logger.debug("initialisePS:"+aPSIndex);
		thePowerSourceReported.put(aPSIndex, false);
		theMonitoringStarted.put(aPSIndex, false);
		theAvailableToPowerLoad.put(aPSIndex, false);
		theCommEstablished.put(aPSIndex, false);
		theNetCommEstablished.put(aPSIndex, true);
		theOnBattery.put(aPSIndex, false);
		theLowBattery.put(aPSIndex, false);
		theOverload.put(aPSIndex, false);
		theInternalTempOK.put(aPSIndex, true);
		theOnBypass.put(aPSIndex, false);
		theOnManualBypass.put(aPSIndex, false);
		theOnBypassReason.put(aPSIndex, kByPassReasonNone);
		theDischarged.put(aPSIndex, false);
		theLoad.put(aPSIndex, 0);
		thePowerSourceOff.put(aPSIndex, false);
		theMinRedundancyLost.put(aPSIndex, false);
		theParallelRedundancyLost.put(aPSIndex, false);
		theHotStandby.put(aPSIndex, false);
		theBypassSwitchFailed.put(aPSIndex, false);
		theMinLoadCapabilityLost.put(aPSIndex, false);
		theUpsTurnOffInitiated.put(aPSIndex, false);
		theOutletTurnOffInitiated.put(aPSIndex, false);
	    theOutletOff.put(aPSIndex, false);
	    thePowerOff.put(aPSIndex, false);
	}

	/**
	 * Removes the index from every per-source map. With sources 0, 1 and 2, removing 1 leaves a
	 * size of 2, so the array getters read indices 0 and 1 and give [state of 0, false], and index
	 * 2 is no longer read.
	 */
	synchronized public void removePS(int aPSIndex) {
		logger.debug("removePS:"+aPSIndex);
		thePowerSourceReported.remove(aPSIndex);
		theMonitoringStarted.remove(aPSIndex);
		theAvailableToPowerLoad.remove(aPSIndex);
		theCommEstablished.remove(aPSIndex);
		theNetCommEstablished.remove(aPSIndex);
		theOnBattery.remove(aPSIndex);
		theLowBattery.remove(aPSIndex);
		theOverload.remove(aPSIndex);
		theInternalTempOK.remove(aPSIndex);
		theOnBypass.remove(aPSIndex);
		theOnManualBypass.remove(aPSIndex);
		theOnBypassReason.remove(aPSIndex);
		theDischarged.remove(aPSIndex);
		theLoad.remove(aPSIndex);
		thePowerSourceOff.remove(aPSIndex);
		theMinRedundancyLost.remove(aPSIndex);
		theParallelRedundancyLost.remove(aPSIndex);
		theHotStandby.remove(aPSIndex);
		theBypassSwitchFailed.remove(aPSIndex);
		theMinLoadCapabilityLost.remove(aPSIndex);
		theUpsTurnOffInitiated.remove(aPSIndex);
		theOutletTurnOffInitiated.remove(aPSIndex);
		theOutletOff.remove(aPSIndex);
		thePowerOff.remove(aPSIndex);

	}
	
	/**
	 * Each array getter builds a new array through getBooleanArray, so changing the returned array
	 * does not change the stored state.
	 */
	public boolean[] getPowerSourceReported() {
		return getBooleanArray(thePowerSourceReported);
	}

	public boolean[] getMonitoringStarted() {
		return getBooleanArray(theMonitoringStarted);
	}

	public boolean[] getAvailableToPowerLoad() {
		return getBooleanArray(theAvailableToPowerLoad);
	}

	public boolean[] getCommEstablished() {
		return getBooleanArray(theCommEstablished);
	}
	
	/**
	 * Returns null for an index that was never registered, while the array form reports such a
	 * slot as false.
	 */
	public Boolean isNetCommEstablished(int PS) {
			return theNetCommEstablished.get(PS);
	}
	
	public boolean[] getNetCommEstablished() {
		return getBooleanArray(theNetCommEstablished);
	}

	public boolean[] getOnBattery() {
		return getBooleanArray(theOnBattery);
	}

	public boolean[] getLowBattery() {
		return getBooleanArray(theLowBattery);
	}

	public boolean[] getDischarged() {
		return getBooleanArray(theDischarged);
	}

	public boolean[] getOverload() {
		return getBooleanArray(theOverload);
	}

	public boolean[] getInternalTempOK() {
		return getBooleanArray(theInternalTempOK);
	}

	public boolean[] getOnBypass() {
		return getBooleanArray(theOnBypass);
	}

	public boolean[] getOnManualBypass() {
		return getBooleanArray(theOnManualBypass);
	}

	/**
	 * A slot with no entry reads as 0, which is kByPassReasonNone.
	 */
	public int[] getOnBypassReason() {
		return getIntegerArray(theOnBypassReason);
	}

	public boolean[] getPowerSourceOff() {
		return getBooleanArray(thePowerSourceOff);
	}

	/**
	 * A source is OK only when it has network comms, its power source is not off, its power is not
	 * off and it has comms. For example, with two sources, net comms [true,true], power source off
	 * [false,true], power off [false,false] and comms [true,false], the steps give [true,true],
	 * then [true,false], then [true,false], then [true,false]. Each step is logged at info level.
	 */
	public boolean[] getStatusOK() {
		boolean[] status_ok;
		boolean[] netComs = getNetCommEstablished();
		status_ok = netComs;
		logger.info("netComs:"+toString(status_ok));

		boolean[] psOff = getPowerSourceOff();
		// All four arrays have the same length because their maps share one key set, so and()
		// combines them element by element instead of returning all false.
		status_ok = and(status_ok, not(psOff));
		logger.info("PS off:"+toString(status_ok));

		boolean[] powerOff = getPowerOff();
		status_ok = and(status_ok, not(powerOff));
		logger.info("Power off:"+toString(status_ok));

		boolean[] comms = getCommEstablished();
		status_ok = and(status_ok, comms);
		logger.info("comms:"+toString(status_ok));
		return status_ok;
	}
	
	public boolean[] getMinRedundancyLost() {
		return getBooleanArray(theMinRedundancyLost);
	}

	public boolean[] getParallelRedundancyLost() {
		return getBooleanArray(theParallelRedundancyLost);
	}

	public boolean[] getHotStandby() {
		return getBooleanArray(theHotStandby);
	}

	public boolean[] getBypassSwitchFailed() {
		return getBooleanArray(theBypassSwitchFailed);
	}

	public boolean[] getMinLoadCapabilityLost() {
		return getBooleanArray(theMinLoadCapabilityLost);
	}

	public boolean[] getUpsTurnOffInitiated() {
		return getBooleanArray(theUpsTurnOffInitiated);
	}

	public boolean[] getOutletTurnOffInitiated() {
		return getBooleanArray(theOutletTurnOffInitiated);
	}

	public boolean getOffInitiatedbyPCNS() {
		return theOffInitiatedbyPCNS;
	}
	public boolean[] getOutletOff() {
		return getBooleanArray(theOutletOff);
	}

	public boolean[] getPowerOff() {
		return getBooleanArray(thePowerOff);
	}
	
	/**
	 * Adds the values of every entry in theLoad, including indices the array getters do not reach;
	 * with no sources the result is 0.
	 */
	public int getTotalLoad() {
		int ret_val = 0;
		
		for (Integer load : theLoad.values()) {
			ret_val += load;
		}
		
		return ret_val;
	}

	public int getUnitsRequiredForLoad() {
		return theUnitsRequiredForLoad;
	}

	public int getSystemRedundancyState() {
		return theSystemRedundancyState;
	}

	public int getLastReportedOverloadState() {
		return theLastReportedOverloadState;
	}

	public int getLastReportedCommState() {
		return theLastReportedCommState;
	}
	
	public int getLastReportedBatteryState() {
		return theLastReportedBatteryState;
	}

	public int getLastReportedLowBatteryState() {
		return theLastReportedLowBatteryState;
	}

	public int getLastReportedBypassState() {
		return theLastReportedBypassState;
	}

	public int getLastReportedManualBypassState() {
		return theLastReportedManualBypassState;
	}
	
	public int getLastReportedDischargeState() {
		return theLastReportedDischargeState;
	}

	public int getLastReportedInternalTempState() {
		return theLastReportedInternalTempState;
	}
	
	public int getLastReportedBypassSwitchState() {
		return theLastReportedBypassSwitchState;
	}
	
	public int getLastReportedMinLoadCapabilityState() {
		return theLastReportedMinLoadCapabilityState;
	}
	
	public int getLastReportedMinRedundancyState() {
		return theLastReportedMinRedundancyState;
	}

	public int getLastReportedParallelRedundancyState() {
		return theLastReportedParallelRedundancyState;
	}

	public int getLastReportedUpsTurnOffState() {
		return theLastReportedUpsTurnOffState;
	}

	public int getLastReportedOutletTurnOffState() {
		return theLastReportedOutletTurnOffState;
	}

	public int getLastReportedMultipleCriticalEventState() {
		return theLastReportedMultipleCriticalEventState;
	}
	
	public int getLastReportedCriticalEventState() {
		return theLastReportedCriticalEventState;
	}

	public int getLastReportedSinglePowerState() {
		return theLastReportedSinglePowerState;
	}

	public int getLastReportedPowerOffState() {
		return theLastReportedPowerOffState;
	}

	public boolean getMonitoringStartedReportedState() {
		return theMonitoringStartedReportedState;
	}

	public String getMonitoringStartedText() {
		return theMonitoringStartedText;
	}

	/**
	 * When shutdown on lost redundancy is on, one unit is held back: a count of 3 gives 2, and a
	 * count of 0 stays 0 instead of going to -1. When it is off, 3 gives 3.
	 */
	public int getTotalRedundantUps() {
		int total=0;
		
		if (shutdownOnLostRedundancy) {
			if (theTotalRedundantUps > 0) {
				total = theTotalRedundantUps-1;
			}
		} else {
			total = theTotalRedundantUps;
		}
		return total;
	}

	public boolean getShutdownOnLostRedundancy() {
		return shutdownOnLostRedundancy;
	}
	public void setShutdownOnLostRedundancy(boolean val) {
		shutdownOnLostRedundancy = val;
	}
	
	/**
	 * If this map has no entry for the index, the index is new to every per-source map, so
	 * initialisePS first fills all of them with defaults and then the value is stored. For
	 * example, setOnBattery(5, true) on a new index 5 leaves all of its other flags at their
	 * defaults.
	 */
	private void setValue(Map <Integer, Boolean> aMap, final int aPS, final boolean aState) {
		if (!aMap.containsKey(aPS)) {
			initialisePS(aPS);
		}
		aMap.put(aPS, aState);
	}
	
	/**
	 * Integer-valued form of the auto-registering setter, used for the bypass reason and load
	 * maps.
	 */
	private void setValue(Map <Integer, Integer> aMap, final int aPS, final int aState) {
		if (!aMap.containsKey(aPS)) {
			initialisePS(aPS);
		}
		aMap.put(aPS, aState);
	}
	
	
	
	public void setPowerSourceReported(final int aPS, final boolean aState) {
		setValue (thePowerSourceReported, aPS, aState);
	}

	public void setMonitoringStarted(final int aPS, final boolean aState) {
		setValue (theMonitoringStarted, aPS, aState);
	}

	public void setAvailableToPowerLoad(final int aPS, final boolean aState) {
		setValue (theAvailableToPowerLoad, aPS, aState);
	}

	public void setCommEstablished(final int aPS, final boolean aState) {
		setValue (theCommEstablished, aPS, aState);
	}

	public void setNetCommEstablished(final int aPS, final boolean aState){
		setValue (theNetCommEstablished, aPS, aState);
	}

	public void setOnBattery(final int aPS, final boolean aState) {
		setValue (theOnBattery, aPS, aState);
	}

	public void setLowBattery(final int aPS, final boolean aState) {
		setValue (theLowBattery, aPS, aState);
	}

	public void setDischarged(final int aPS, final boolean aState) {
		setValue (theDischarged, aPS, aState);
	}

	public void setOverload(final int aPS, final boolean aState) {
		setValue (theOverload, aPS, aState);
	}

	public void setPowerSourceOff(final int aPS, final boolean aState) {
		setValue (thePowerSourceOff, aPS, aState);
	}

	public void setMinRedundancyLost(final int aPS, final boolean aState) {
		setValue (theMinRedundancyLost, aPS, aState);
	}
	
	public void setParallelRedundancyLost(final int aPS, final boolean aState) {
		setValue (theParallelRedundancyLost, aPS, aState);
	}

	public void setHotStandby(final int aPS, final boolean aState) {
		setValue (theHotStandby, aPS, aState);
	}

	public void setBypassSwitchFailed(final int aPS, final boolean aState) {
		setValue (theBypassSwitchFailed, aPS, aState);
	}
	
	public void setMinLoadCapabilityLost(final int aPS, final boolean aState) {
		setValue (theMinLoadCapabilityLost, aPS, aState);
	}
	
	public void setUpsTurnOffInitiated(final int aPS, final boolean aState) {
		setValue (theUpsTurnOffInitiated, aPS, aState);
	}

	public void setOutletTurnOffInitiated(final int aPS, final boolean aState) {
		setValue (theOutletTurnOffInitiated, aPS, aState);
	}

	public void setOutletOff(final int aPS, final boolean aState) {
		setValue (theOutletOff, aPS, aState);
	}

	public void setPowerOff(final int aPS, final boolean aState) {
		setValue (thePowerOff, aPS, aState);
	}
	public void setInternalTempOK(final int aPS, final boolean aState) {
		setValue (theInternalTempOK, aPS, aState);
	}

	public void setOnBypass(final int aPS, final boolean aState) {
		setValue (theOnBypass, aPS, aState);
	}

	public void setOnManualBypass(final int aPS, final boolean aState) {
		setValue (theOnManualBypass, aPS, aState);
	}

	public void setOnBypassReason(final int aPS, final int aReason) {
		setValue (theOnBypassReason, aPS, aReason);
	}

	/**
	 * Like the other per-source setters, this registers an unknown index with default values
	 * before storing the load.
	 */
	public void setLoad(final int aPS, final int aLoad) {
		setValue (theLoad, aPS, aLoad);
	}

	/**
	 * Stored as given; initializeState sets it back to 0.
	 */
	public void setUnitsRequiredForLoad(final int aUnits) {
		theUnitsRequiredForLoad = aUnits;
	}
	
	/**
	 * Stored without any range check.
	 */
	public void setSystemRedundancyState(final int aState) {
		theSystemRedundancyState = aState;
	}
	
	public void setLastReportedOverloadState(final int aState) {
		theLastReportedOverloadState = aState;
	}
	
	public void setLastReportedCommState(final int aState) {
		theLastReportedCommState = aState;
	}

	public void setLastReportedBatteryState(final int aState) {
		theLastReportedBatteryState = aState;
	}

	public void setLastReportedDischargeState(final int aState) {
		theLastReportedDischargeState = aState;
	}

	public void setLastReportedLowBatteryState(final int aState) {
		theLastReportedLowBatteryState = aState;
	}

	public void setLastReportedBypassState(final int aState) {
		theLastReportedBypassState = aState;
	}

	public void setLastReportedManualBypassState(final int aState) {
		theLastReportedManualBypassState = aState;
	}
	
	public void setLastReportedInternalTempState(final int aState) {
		theLastReportedInternalTempState = aState;
	}

	public void setLastReportedMinRedundancyState(final int aState) {
		theLastReportedMinRedundancyState = aState;
	}
	
	public void setLastReportedParallelRedundancyState(final int aState) {
		theLastReportedParallelRedundancyState = aState;
	}
	
	public void setLastReportedUpsTurnOffState(final int aState) {
		theLastReportedUpsTurnOffState = aState;
	}
	
	public void setLastReportedOutletTurnOffState(final int aState) {
		theLastReportedOutletTurnOffState = aState;
	}
	
	public void setLastReportedBypassSwitchState(final int aState) {
		theLastReportedBypassSwitchState = aState;
	}

	public void setLastReportedMinLoadCapabilityState(final int aState) {
		theLastReportedMinLoadCapabilityState = aState;
	}

	/**
	 * Tracks whether the monitoring-started state has been reported; initializeState resets it to
	 * false.
	 */
	public void setMonitoringStartedReportedState(final boolean aState ) {
		theMonitoringStartedReportedState = aState;
	}

	
	public void setLastReportedMultipleCriticalEventState(final int aState) {
		theLastReportedMultipleCriticalEventState = aState;
	}

	public void setLastReportedCriticalEventState(final int aState) {
		theLastReportedCriticalEventState = aState;
	}

   public void setLastReportedSinglePowerState(final int aState) {
	   theLastReportedSinglePowerState = aState;
   }

   public void setLastReportedPowerOffState(final int aState) {
	   theLastReportedPowerOffState = aState;
   }

	/**
	 * Accepts null, which is also the initial value.
	 */
	public void setMonitoringStartedText(String aText) {
		theMonitoringStartedText = aText;
	}

	/**
	 * Overwrites any earlier state for the same event id; initializeState drops all entries.
	 */
	public void setEventActive(ObjectId EventId, boolean isActive) {
		theEventsStatus.put(EventId, isActive);
	}

	/**
	 * A negative count is logged as an error and stored as 0; for example, -2 is stored as 0.
	 */
	public void setTotalRedundantUps(int total) {
		theTotalRedundantUps = total;
		if (theTotalRedundantUps < 0) {
			logger.error("Redundant UPS set to :"+total);
			theTotalRedundantUps = 0;
		}
	}

	/**
	 * An event that was never set, or was dropped by initializeState, reads as inactive.
	 */
	public boolean isEventActive(ObjectId EventId) {
		boolean result = false;
		Boolean value = theEventsStatus.get(EventId);
		if(value != null) {
		  result = value;
		}
		return result;
	}

	/**
	 * Builds a dense array by looking up keys 0 to size-1, so position i holds index i, a missing
	 * key reads as false, and keys at or above the map size are never read. It locks this
	 * instance, so initialisePS and removePS cannot run while the loop is reading.
	 */
	synchronized private boolean[] getBooleanArray(Map <Integer, Boolean> aMap) {
		boolean[] result =  new boolean[aMap.size()];
		for (int i=0; i<aMap.size(); i++) {
			Boolean  value = aMap.get(i);
			result[i] = value != null ? value:false;
		}
		return result;
	}

	/**
	 * Same lookup as getBooleanArray, with a missing key reading as 0.
	 */
	synchronized private int[] getIntegerArray(Map <Integer, Integer> aMap) {
		int[] result =  new int[aMap.size()];
		for (int i=0; i<aMap.size(); i++) {
            Integer value = aMap.get(i);
			result[i] = value != null ? value:0;
		}
		return result;
	}

    /**
     * Returns false for an empty array, because no element can match.
     */
    public static boolean any(boolean[] anArray, boolean aState) {
    	for (int i=0; i<anArray.length; i++) {
    		if (anArray[i] == aState) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Returns true for an empty array, because no element differs from aState.
     */
    public static boolean all(boolean[] anArray, boolean aState) {
    	for (int i=0; i<anArray.length; i++) {
    		if (anArray[i] != aState) {
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * If the lengths differ, the result is an all-false array of the first array's length, with no
     * exception; for example, and([true], [true,true]) gives [false].
     */
    public static boolean[] and(boolean[] anArray1, boolean[] anArray2) {
    	boolean ret[] = new boolean[anArray1.length];
    	if (anArray1.length == anArray2.length) {
    		for (int i=0; i<anArray1.length; i++) {
    			ret[i] = (anArray1[i] && anArray2[i]);
    		}
    	}
    	return ret;
    }
    
    /**
     * Handles a length mismatch the same way as and(), returning all false in the first array's
     * length.
     */
    public static boolean[] or(boolean[] anArray1, boolean[] anArray2) {
    	boolean ret[] = new boolean[anArray1.length];
    	if (anArray1.length == anArray2.length) {
    		for (int i=0; i<anArray1.length; i++) {
    			ret[i] = (anArray1[i] || anArray2[i]);
    		}
    	}
    	return ret;
    }
    
    /**
     * Returns a new array, leaving the input unchanged.
     */
    public static boolean[] not(boolean[] anArray) {
    	boolean ret[] = new boolean[anArray.length];
    	for (int i=0; i<anArray.length; i++) {
   			ret[i] = !anArray[i];
    	}
    	return ret;
    }

    /**
     * Writes the length, then two colons, then each value followed by a comma: [true,false] gives
     * "2::true,false," and an empty array gives "0::".
     */
    public static String toString(boolean[] anArray) {
    	StringBuilder ret = new StringBuilder();
        ret.append(anArray.length);
        ret.append("::");
    	for (int i=0; i<anArray.length; i++) {
   			ret.append(anArray[i]);
   			ret.append(",");
    	}
    	return ret.toString();
    }
	
    /**
     * Counts the elements equal to aState; a result of 0 for true means the same as any(anArray,
     * true) being false.
     */
    public static int find_matches(boolean[] anArray, boolean aState) {
    	int counter=0;
    	for (int i=0; i<anArray.length; i++) {
    		if (anArray[i] == aState) {
    			counter ++;
    		}
    	}
    	return counter;
    }
    
    /**
     * Scalar form of the array not, giving the same result as !b.
     */
    public static boolean not(boolean b)
    {
    	boolean ret = false;
    	ret= !b;
    	return ret;
    }
    
	/**
	 * Stored only; initializeState resets it to 0.
	 */
	public int getAggregatorIdx() {
		return aggregatorIdx;
	}
	public void setAggregatorIdx(int val) {
		aggregatorIdx = val;
	}

	public String getAdvancedGroupName() {
		return advancedGroupName;
	}
	
	/**
	 * Not reset by initializeState.
	 */
	public void setAdvancedGroupName(String aAdvancedGroupName) {
		advancedGroupName = aAdvancedGroupName;
	}
   /**
    * The argument is unboxed into a primitive field, so passing null throws a
    * NullPointerException.
    */
   public void setOffInitiatedbyPCNS(Boolean aValue){
	   theOffInitiatedbyPCNS = aValue;
   }

    /**
     * Does nothing while the flag is false. Otherwise it clears the flag once no source reports a
     * UPS turn-off or an outlet turn-off in progress; for example, UPS turn-off [false,false] and
     * outlet turn-off [false,true] keep the flag set. It reads through the array getters, so it
     * only sees indices 0 to size-1.
     */
    public void checkOffInitiatedbyPCNS(){
    	if(theOffInitiatedbyPCNS){
    		boolean[] turn_off_initiated = getUpsTurnOffInitiated();
    		boolean[] outlet_turn_off_initiated = getOutletTurnOffInitiated();
    		if(AggregatorState.find_matches(turn_off_initiated, true) == 0 && AggregatorState.find_matches(outlet_turn_off_initiated, true) == 0) {
    			theOffInitiatedbyPCNS = false;
    		}
    	}
    }
	
}
