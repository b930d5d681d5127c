/*
 * Builds and serves a table of flex event descriptors, keyed by each event's oid string, chosen to
 * fit the connected UPS. Every call to getValue runs generate_events. It reads a feature mask, a
 * country code and an accessory mask from the Picard component's data bus, then fills a fresh
 * Hashtable in three passes: application events, UPS events, then environment events. The UPS pass
 * also checks capability flags from the IUPSCapabilities and IOutputSystem data models in
 * DataModelRegistry. Callers receive a clone of the table. Setting a value is always rejected.
 */
package com.meldevo.m11.components.picard;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.picard.CategoryDescriptor.CategoryDescriptor;
import com.meldevo.m11.components.picard.FlexEventDescriptors.CustomFlexEventDescriptor;
import com.meldevo.m11.components.picard.FlexEventDescriptors.FlexEventDescriptor;
import com.meldevo.m11.components.picard.FlexEventDescriptors.NoShutdownDescriptor;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.actions.flexActions.Log;
import com.meldevo.m11.ds.actions.flexActions.SMTPMail;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault4;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal4;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryInstalled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryRemoved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.CheckSmartCellSignal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.InsufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SmartCellSignalReturned;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorOk;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassInternalFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassMaintenance;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassRelayMalfunction;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassRelayNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassUserInitiated;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.ContactorStuckInBypass;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.ContactorStuckInOnPosition;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationNotEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStopped;
import com.meldevo.m11.ds.events.flexEvents.powerSource.config.ConfigFileChanged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.config.ConfigFileInvalid;
import com.meldevo.m11.ds.events.flexEvents.powerSource.config.InvalidShutdownDelay;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.AVRRelayFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.AVRRelayNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BatteryChargerFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BatteryChargerNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BypassPowerSupplyFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BypassPowerSupplyNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.InverterFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.InverterNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.MainRelayMalfunction;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.MainRelayNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSInternalFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSInternalNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSOnlineHighEfficiency;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationCanceled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationComplete;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestInitiated;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestPassed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.ElectronicsUnitFanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.ElectronicsUnitFanNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.IsolationUnitFanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.IsolationUnitFanNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.outlets.PCBEOutletTurningOff;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureWarning;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostNotEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimNotEnabled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.AdminShutdownCancelled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.AdminShutdownPending;
import com.meldevo.m11.ds.events.flexEvents.shutdown.AdministrativeShutdown;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.events.internalEvents.application.LogInvalidLogin;
import com.meldevo.m11.ds.events.internalEvents.application.LogUserLoggedIn;
import com.meldevo.m11.ds.events.internalEvents.application.LogUserLoggedOff;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownInProgress;
import com.meldevo.m11.ds.events.smartEvents.ExtendedOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.ExtendedUndervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentUndervoltage;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.meldevo.m11.components.picard.CategoryDescriptor.CategoryDescriptor.critical;
import static com.meldevo.m11.components.picard.CategoryDescriptor.CategoryDescriptor.informational;
import static com.meldevo.m11.components.picard.CategoryDescriptor.CategoryDescriptor.warning;

/**
 * Data object that builds the table of flex events supported by the
 * connected UPS, keyed by event oid string.
 * The table depends on the UPS feature mask, country code and accessory mask.
 */
public class FlexEventList implements IDataObject {
	/**
	 * Receives only debug output: the table size and inputs before and after the UPS events are
	 * added.
	 */
	private static final Logger theLogger = LogManager.getLogger(FlexEventList.class);
	/**
	 * Each model constant is one bit, so tests can OR several together; kUnknown (zero) matches
	 * nothing in testMask and is checked with == instead. kSmartUPSOLRev3 is 0x10000, larger than
	 * kSmartUPSCougar, even though it is declared earlier.
	 */
	private static final int kUnknown 			= 0;
	private static final int kBackUPS 			= 0x1;
	private static final int kMatrix 			= 0x2;
	private static final int kBackUPSPro 		= 0x4;
	private static final int kPowerStack 		= 0x8;
	private static final int kSmartUPS3G 		= 0x10;
	private static final int kSmartUPS35G 		= 0x20;
	private static final int kSmartUPS420620 	= 0x40;
	private static final int kSmartUPSXL 		= 0x80;
	private static final int kSmartUPS36G 		= 0x100;
	private static final int kSmartUPSOL 		= 0x200;
	private static final int kStallion 			= 0x400;
	private static final int kSmartUPSOLRev2 	= 0x1000;
	private static final int kSmartUPSOLRev3	= 0x10000;
	private static final int kSmartUPS4G 		= 0x2000;
	private static final int kSmartUPSFox 		= 0x4000;
	private static final int kSmartUPSCougar 	= 0x8000;
	
	/**
	 * Covers every model bit except kBackUPS and kUnknown. For example, upsMask 0x1 (kBackUPS
	 * alone) fails testMask(kAllSmartUPS, upsMask), while 0x200 (kSmartUPSOL) passes.
	 */
	private static final int kAllSmartUPS		= kMatrix | kBackUPSPro | kPowerStack | kSmartUPS3G | kSmartUPS35G
											| kSmartUPS420620 | kSmartUPSXL | kSmartUPS36G | kSmartUPSOL
											| kStallion | kSmartUPSOLRev2 | kSmartUPSOLRev3 | kSmartUPS4G
											| kSmartUPSFox | kSmartUPSCougar;
	
	/**
	 * The default accessory value kNoAccessory (0x2) shares no bit with kEnvCard (0x1), so when
	 * the accessory mask cannot be read, addEnvironmentEvents adds nothing.
	 */
	private static final int kNoAccessory		= 0x2;
	private static final int kEnvCard			= 0x1;
	// country codes
	private static final int k120VAC			= 0x2;
	/**
	 * The UPS pass compares these codes with ==, not as bit masks. k120VACStallion (0x6) adds site
	 * wiring events for any model, while k120VAC (0x2) adds them only together with one of the
	 * listed model bits.
	 */
	private static final int k120VACStallion	= 0x6;
	
    /**
     * Null until generate_events first runs, and replaced by a new table on each run; getValue
     * always regenerates it before cloning.
     */
    private Hashtable theFlexEvents;
    /**
     * Source of the feature data read in generate_events; it is set once, by the constructor.
     */
    private PicardComponent thePicardComponent = null;

    /**
     * Creates the event list for the given Picard component.
     *
     * @param  thePicardComponent  the component whose data bus is queried for the UPS features.
     */
    public FlexEventList( PicardComponent thePicardComponent ) {
		// Every method is bracketed by enter/exit trace calls that run only when
		// M11Debug.Invocations is set; they do not change results.
		if(M11Debug.Invocations) M11Debug.enter(this);
        
		// Only stores the component; the data bus is queried later, on each call to
		// generate_events, not here.
		this.thePicardComponent = thePicardComponent;
        
		if(M11Debug.Invocations) M11Debug.exit(this);
	}

    /**
     * Rebuilds the flex event table from the current UPS feature data.
     */
    public void generate_events() {
		// Runs every time getValue is called, so the table always reflects the feature data at
		// that moment.
		if(M11Debug.Invocations) M11Debug.enter(this);
		GetResult result = null;
		Object returnVal = null;
		// These defaults stay in effect if the data bus lookup throws: kUnknown makes the UPS pass
		// add the unknown-model events, and kNoAccessory adds no environment events.
		int upsMask = kUnknown;
		int accessoryMask = kNoAccessory;
		int countryCode = 0;
		
		try {
			
			// The result value is cast to UPSFeatureData, so the feature mask oid must return that
			// type; any other type raises ClassCastException, which the catch below handles.
			result = thePicardComponent.getDataBusData(UPSFeatureMask.kOid);
			assert(result != null);
			UPSFeatureData featureData = (UPSFeatureData)result.getValue();
			upsMask = featureData.getFeatureMask();
			countryCode = featureData.getCountryCode();
			accessoryMask = featureData.getAccessoryMask();
			
		} catch (Exception ex) {
		    // The failure is printed but not rethrown, so the table is still built from whatever
		    // values were assigned before the exception.
		    ex.printStackTrace();
		}
		
		// A fresh Hashtable is created so that events from an earlier UPS configuration do not
		// carry over. The three passes share it, and because put replaces an existing key, a later
		// pass or block overrides an earlier entry with the same oid.
		theFlexEvents = new Hashtable();
		addApplicationEvents(theFlexEvents, upsMask);
		addUpsEvents(theFlexEvents,upsMask,countryCode);
		addEnvironmentEvents(theFlexEvents,accessoryMask);
		if(M11Debug.Invocations) M11Debug.exit(this);
	}
    
  
    /**
     * The oid argument is not used; every oid served by this object gets the same freshly
     * generated table.
     */
    public Object getValue(ObjectId oid) throws CommunicationException {
    	if(M11Debug.Invocations) M11Debug.enter(this);
		Object returnVal = null;
		// just recalculate the list on each getValue
		generate_events();
		// Hashtable.clone is shallow. The caller gets its own table, which it can change without
		// touching theFlexEvents, but the descriptor objects inside are shared with it.
		returnVal = theFlexEvents.clone();
		if(M11Debug.Invocations) M11Debug.exit(this);
		
		return returnVal;
	}

    /**
     * The default object is ignored; the result is exactly what getValue(oid) returns. Because the
     * table is never null after regeneration, no fallback is needed.
     */
    public Object getValue(ObjectId oid, Object defaultObject) throws CommunicationException {
    	if(M11Debug.Invocations) M11Debug.enter(this);
		if(M11Debug.Invocations) M11Debug.exit(this);
		return getValue(oid);
	}

    /**
     * Always fails. The result is marked unsuccessful before the exception is thrown, so a caller
     * that checks the SetResult instead of catching still sees the failure.
     */
    public void setValue(ObjectId oid, Object objectToSet,
			 SetResult result) 
	throws InvalidValueException, CommunicationException {
    	if(M11Debug.Invocations) M11Debug.enter(this);
		
		// Events should not be able to be set
		result.setSuccessful(false);
		if(M11Debug.Invocations) M11Debug.exit(this);
		throw new InvalidValueException(3);
	}
    
    /**
     * Availability does not depend on the oid or on whether the UPS feature data could be read.
     */
    public IAvailability getAvailability(ObjectId oid) {
    	if(M11Debug.Invocations) M11Debug.enter(this);
		if(M11Debug.Invocations) M11Debug.exit(this);
		// always available
		return new Availability(true);
	}
    
	/**
	 * Returns null for every oid; callers must handle a missing allowed-values object.
	 */
	public IAllowedValues  getAllowedValues(ObjectId oid) {
		if(M11Debug.Invocations) M11Debug.enter(this);
		if(M11Debug.Invocations) M11Debug.exit(this);
		return null;
	}
    
	/**
	 * Returns null for every oid; no formatter is offered for the event table.
	 */
	public IFormatter getFormatter(ObjectId oid) {
		if(M11Debug.Invocations) M11Debug.enter(this);
		if(M11Debug.Invocations) M11Debug.exit(this);
		return null;    
    }
	
	// true if any bit of mask is set in test
	private boolean testMask(int mask, int test) {
		if(M11Debug.Invocations) M11Debug.enter(this);
		boolean result = false;
		
		// Example: testMask(kEnvCard, 0x3) gives 0x1 & 0x3 = 0x1, so true; testMask(kEnvCard, 0x2)
		// gives 0, so false.
		if((mask & test) != 0)
			result = true;
		if(M11Debug.Invocations) M11Debug.exit(this);
		
		return result;
	}
	
	/**
	 * upsMask is used only to decide whether the administrative shutdown events are added; the
	 * other application events are added for every model.
	 */
	private void addApplicationEvents(Hashtable flexEvents, int upsMask) {
		if(M11Debug.Invocations) M11Debug.enter(this);
		// The same Vector holds the MonitoringStopped action list (Shutdown, SMTPMail) first, and
		// is then cleared and refilled with Shutdown and Log for AdminShutdownPending and
		// ShutdownInProgress.
		Vector actions = new Vector(2);
	    
		
		// Set up the events that will always be present
		flexEvents.put(MonitoringStarted.kOid.toString(), new NoShutdownDescriptor(MonitoringStarted.kOid, informational));
	    actions.add(Shutdown.kOid);
	    actions.add(SMTPMail.kOid);
	    flexEvents.put(MonitoringStopped.kOid.toString(), new CustomFlexEventDescriptor(MonitoringStopped.kOid, CategoryDescriptor.informational, actions));
	    
		// Must run before the Log action is added, so that the second action list is exactly
		// Shutdown plus Log.
		actions.clear();
		actions.add(Shutdown.kOid);
		actions.add(Log.kOid);
		
		// Administrative shutdown events are left out for simple signalling and Back-UPS models
		IUPSCapabilities theUPSData = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		boolean isUPSBackUPS = false; 
		// If the data model is missing, isUPSBackUPS stays false, so this test alone does not
		// exclude the admin shutdown events.
		if ((theUPSData != null) && (theUPSData.isBackUPS())) {
			isUPSBackUPS = true;
		}
		// If no capabilities model is registered, the admin events are added regardless of the
		// mask. If one is registered, all three conditions must hold: the UPS is not simple
		// signalling, is not a Back-UPS, and has a nonzero upsMask. For example, a mask of 0 with
		// a capabilities model present skips them.
		if ((theUPSData == null) || (!theUPSData.isSimpleSignalling() && (!isUPSBackUPS) && (upsMask != 0x00))) {
			flexEvents.put(AdminShutdownPending.kOid.toString(), new CustomFlexEventDescriptor(AdminShutdownPending.kOid, informational, actions));
			flexEvents.put(AdminShutdownCancelled.kOid.toString(), new NoShutdownDescriptor(AdminShutdownCancelled.kOid, informational));
			flexEvents.put(AdministrativeShutdown.kOid.toString(), new NoShutdownDescriptor(AdministrativeShutdown.kOid, informational));
		}
	    // Added unconditionally, unlike the three admin shutdown events above.
	    flexEvents.put(ShutdownStarting.kOid.toString(), new NoShutdownDescriptor(ShutdownStarting.kOid, informational));
	    // Uses the Shutdown and Log action list, not the MonitoringStopped list, because the
	    // Vector was refilled above.
	    flexEvents.put(ShutdownInProgress.kOid.toString(), new CustomFlexEventDescriptor(ShutdownInProgress.kOid, CategoryDescriptor.informational, actions));
	    
	    flexEvents.put(LogUserLoggedIn.kOid.toString(), new NoShutdownDescriptor(LogUserLoggedIn.kOid, informational));
		flexEvents.put(LogUserLoggedOff.kOid.toString(), new NoShutdownDescriptor(LogUserLoggedOff.kOid, informational));
		flexEvents.put(LogInvalidLogin.kOid.toString(), new NoShutdownDescriptor(LogInvalidLogin.kOid, warning));
		
		// Config file events are registered here for every model, even though their classes sit in
		// the powerSource config package.
		flexEvents.put(ConfigFileInvalid.kOid.toString(), new NoShutdownDescriptor(ConfigFileInvalid.kOid,warning));
		flexEvents.put(ConfigFileChanged.kOid.toString(), new NoShutdownDescriptor(ConfigFileChanged.kOid, informational));

		if(M11Debug.Invocations) M11Debug.exit(this);
	}
	
	/**
	 * Runs after addApplicationEvents, so the first debug line reports the application events
	 * already in the table. Blocks run in order, and a later block that puts the same oid
	 * overrides an earlier one.
	 */
	private void addUpsEvents(Hashtable flexEvents, int upsMask, int countryCode) {
		if(M11Debug.Invocations) M11Debug.enter(this);
		String msg = String.format("PreProcess: Event Table Size: %d, UPS Mask: %d, Country Code: %d", 
								flexEvents.size(), upsMask, countryCode);
		theLogger.debug(msg);
		// Either data model may be null. Each check that reads it tests for null first, except the
		// RTC check in the Smart-UPS block, which treats a missing model as supported.
		IUPSCapabilities theUPSData = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		IOutputSystem theOutputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);
		
		// Only a zero mask reaches this; a kBackUPS or Smart-UPS mask adds the same event in its
		// own block below.
		if(upsMask == kUnknown) {
			flexEvents.put(TimeOnBatteryThresholdExceeded.kOid.toString(), new FlexEventDescriptor(TimeOnBatteryThresholdExceeded.kOid, warning));
		}
		
		// The == 0 clause lets an unknown mask (including one left by a failed lookup) still get
		// the four basic power and communication events.
		if(testMask(kBackUPS, upsMask) || testMask(kAllSmartUPS, upsMask) || upsMask == 0) {
			flexEvents.put(PowerFailed.kOid.toString(), new FlexEventDescriptor(PowerFailed.kOid, warning));
			flexEvents.put(PowerRestored.kOid.toString(), new NoShutdownDescriptor(PowerRestored.kOid, informational));
			flexEvents.put(LowBattery.kOid.toString(), new FlexEventDescriptor(LowBattery.kOid, critical));
			flexEvents.put(CommunicationEstablished.kOid.toString(), new NoShutdownDescriptor(CommunicationEstablished.kOid, informational));
		}
		
		
		// Uses NoShutdownDescriptor for several events that the Smart-UPS block registers with
		// FlexEventDescriptor. If the mask has both kBackUPS and a Smart-UPS bit, the Smart-UPS
		// entries win because that block runs later.
		if(testMask(kBackUPS, upsMask)) {
			flexEvents.put(BatteryDisconnected.kOid.toString(), new NoShutdownDescriptor(BatteryDisconnected.kOid, warning));
			flexEvents.put(BatteryReconnected.kOid.toString(), new NoShutdownDescriptor(BatteryReconnected.kOid, informational));
			flexEvents.put(TimeOnBatteryThresholdExceeded.kOid.toString(), new FlexEventDescriptor(TimeOnBatteryThresholdExceeded.kOid, warning));
			flexEvents.put(InsufficientRuntimeAvailable.kOid.toString(), new NoShutdownDescriptor(InsufficientRuntimeAvailable.kOid, warning));
			flexEvents.put(SufficientRuntimeAvailable.kOid.toString(), new NoShutdownDescriptor(SufficientRuntimeAvailable.kOid, informational));
			flexEvents.put(CommunicationLost.kOid.toString(), new NoShutdownDescriptor(CommunicationLost.kOid, warning));
			flexEvents.put(CommunicationLostWhileOnBattery.kOid.toString(), new FlexEventDescriptor(CommunicationLostWhileOnBattery.kOid, critical));
			flexEvents.put(CommunicationNotEstablished.kOid.toString(), new NoShutdownDescriptor(CommunicationNotEstablished.kOid, warning));
			// Here calibration events need a registered capabilities model that reports RTC
			// support; the Smart-UPS block instead also adds them when no model is registered.
			if (theUPSData != null && theUPSData.isRTCSupported()) {
			flexEvents.put(CalibrationCanceled.kOid.toString(), new NoShutdownDescriptor(CalibrationCanceled.kOid, informational));
			flexEvents.put(CalibrationComplete.kOid.toString(), new NoShutdownDescriptor(CalibrationComplete.kOid, informational));
			flexEvents.put(CalibrationStarted.kOid.toString(), new NoShutdownDescriptor(CalibrationStarted.kOid, informational));
			}
			flexEvents.put(SelfTestFailed.kOid.toString(), new NoShutdownDescriptor(SelfTestFailed.kOid,warning));
						flexEvents.put(SelfTestInitiated.kOid.toString(), new NoShutdownDescriptor(SelfTestInitiated.kOid,informational));
			flexEvents.put(SelfTestPassed.kOid.toString(), new NoShutdownDescriptor(SelfTestPassed.kOid, informational));
			// The output load events depend on the output system model, not on the UPS mask; when
			// that model is missing they are skipped.
			if (theOutputSystem != null && theOutputSystem.isRealPowerPctSupported()) {
			flexEvents.put(OutputLoadInRange.kOid.toString(), new NoShutdownDescriptor(OutputLoadInRange.kOid, informational));
            flexEvents.put(OutputLoadThresholdExceeded.kOid.toString(), new NoShutdownDescriptor(OutputLoadThresholdExceeded.kOid, warning));
			}
			flexEvents.put(Overload.kOid.toString(), new NoShutdownDescriptor(Overload.kOid, warning));
			flexEvents.put(OverloadSolved.kOid.toString(), new NoShutdownDescriptor(OverloadSolved.kOid, informational));

			flexEvents.put(BatteryNeedsReplacing.kOid.toString(), new NoShutdownDescriptor( BatteryNeedsReplacing.kOid, warning ));
				flexEvents.put(BatteryReplaced.kOid.toString(), new NoShutdownDescriptor( BatteryReplaced.kOid, informational ));
			flexEvents.put(BatteryDischarged.kOid.toString(), new NoShutdownDescriptor( BatteryDischarged.kOid, warning  ));
			// For this model family, the boost and undervoltage events depend on capability flags,
			// not on model bits. The mask-based block further down adds the same keys with the
			// same severities for the models it lists.
			if (theUPSData != null && theUPSData.isAVRBoostSupported()) {
                theLogger.debug("UPS supports AVR Boost");
                flexEvents.put(SmartBoostEnabled.kOid.toString(), new NoShutdownDescriptor( SmartBoostEnabled.kOid, warning ));
                flexEvents.put(SmartBoostNotEnabled.kOid.toString(), new NoShutdownDescriptor( SmartBoostNotEnabled.kOid, informational ));
                flexEvents.put(FrequentUndervoltage.kOid.toString(), new NoShutdownDescriptor(FrequentUndervoltage.kOid, warning) );
                flexEvents.put(ExtendedUndervoltage.kOid.toString(), new NoShutdownDescriptor(ExtendedUndervoltage.kOid, warning) );
			}

			// This is the trim counterpart of the boost check above, adding the trim and
			// overvoltage events when the UPS reports AVR trim support.
			if (theUPSData != null && theUPSData.isAVRTrimSupported()) {
                theLogger.debug("UPS supports AVR Trim");
                flexEvents.put(SmartTrimEnabled.kOid.toString(), new NoShutdownDescriptor( SmartTrimEnabled.kOid, warning ));
                flexEvents.put(SmartTrimNotEnabled.kOid.toString(), new NoShutdownDescriptor( SmartTrimNotEnabled.kOid, informational ));
                flexEvents.put(FrequentOvervoltage.kOid.toString(), new NoShutdownDescriptor(FrequentOvervoltage.kOid, warning) );
    	        flexEvents.put(ExtendedOvervoltage.kOid.toString(), new NoShutdownDescriptor(ExtendedOvervoltage.kOid, warning) );
			}
			
			
		}
		// Site wiring events are always added for these models on 120 VAC and for the Stallion country code,
		// otherwise only when the UPS reports site wiring fault support
		if( (( testMask(kSmartUPS35G, upsMask)              || 
			   testMask(kSmartUPS36G, upsMask)              || 
			   testMask(kSmartUPS4G, upsMask)               || 
			   testMask(kSmartUPSOL, upsMask)               || 
		 	   testMask(kSmartUPSOLRev2, upsMask)           || 
		 	   testMask(kSmartUPSOLRev3, upsMask)           || 
	           testMask(kSmartUPSCougar, upsMask)           || 
	           testMask(kStallion, upsMask)) && 
	             countryCode == k120VAC) || countryCode == k120VACStallion )
	    {
	      // Example: upsMask 0x200 (kSmartUPSOL) with countryCode 0x2 enters this branch. upsMask
	      // 0x10 (kSmartUPS3G) with countryCode 0x2 does not, because kSmartUPS3G is not in the
	      // list, so it falls through to the capability check.
	      flexEvents.put(SiteWiringFault.kOid.toString(), new FlexEventDescriptor(SiteWiringFault.kOid, warning)); 
    	  flexEvents.put(SiteWiringNormal.kOid.toString(), new NoShutdownDescriptor(SiteWiringNormal.kOid,informational));
	    }
	    else 
	    {
	    	// The fallback for every other mask and country code: the site wiring pair is added
	    	// only if a capabilities model reports site wiring fault support.
	    	if (theUPSData != null && theUPSData.isSiteWiringFaultSupported()) 
	    	{
    	        flexEvents.put(SiteWiringFault.kOid.toString(), new FlexEventDescriptor(SiteWiringFault.kOid, warning)); 
        	    flexEvents.put(SiteWiringNormal.kOid.toString(), new NoShutdownDescriptor(SiteWiringNormal.kOid,informational));
	    	}
	    }
	    
		if(  testMask(kSmartUPS3G, upsMask) || testMask(kSmartUPS35G, upsMask) || 
		     testMask(kSmartUPS36G, upsMask) || testMask(kSmartUPS4G, upsMask) || 
			 testMask(kSmartUPSOL, upsMask) || testMask(kSmartUPSOLRev2, upsMask) || 
			 testMask(kSmartUPSOLRev3, upsMask) || testMask(kSmartUPSCougar, upsMask) || 
			 testMask(kStallion, upsMask) )
		{
			// Replaces the kBackUPS block's entry for the same oid, switching from
			// NoShutdownDescriptor to FlexEventDescriptor, when both model groups are present in
			// the mask.
			flexEvents.put(BatteryDisconnected.kOid.toString(), new FlexEventDescriptor(BatteryDisconnected.kOid, warning));
			flexEvents.put(BatteryReconnected.kOid.toString(), new NoShutdownDescriptor(BatteryReconnected.kOid, informational));
		}
		
		if( (testMask(kSmartUPS3G, upsMask) || testMask(kSmartUPS35G, upsMask) || 
		     testMask(kMatrix, upsMask) || testMask(kSmartUPSXL, upsMask) || 
			 testMask(kSmartUPS36G, upsMask) || testMask(kSmartUPS4G, upsMask) || 
			 testMask(kSmartUPSOL, upsMask) || testMask(kSmartUPSOLRev2, upsMask) || 
			 testMask(kSmartUPSOLRev3, upsMask) || testMask(kSmartUPSCougar, upsMask) || 
			 testMask(kStallion, upsMask)) )
		{
			// Unlike the battery disconnect block above, this list also includes kMatrix and
			// kSmartUPSXL.
			flexEvents.put(InternalTemperatureExceeded.kOid.toString(), new FlexEventDescriptor(InternalTemperatureExceeded.kOid,critical) );
			flexEvents.put(InternalTemperatureWarning.kOid.toString(), new FlexEventDescriptor(InternalTemperatureWarning.kOid , warning));
			flexEvents.put(InternalTemperatureInRange.kOid.toString(), new NoShutdownDescriptor(InternalTemperatureInRange.kOid, informational) );
		}
		
		
		/*
		 * SmartUPS FW
		 */
		if(testMask(kAllSmartUPS, upsMask)) {
			// Matches any bit in kAllSmartUPS. Its puts override any kBackUPS-block entries with
			// the same oids, because this block runs after that one.
			flexEvents.put(TimeOnBatteryThresholdExceeded.kOid.toString(), new FlexEventDescriptor(TimeOnBatteryThresholdExceeded.kOid, warning));
			flexEvents.put(InsufficientRuntimeAvailable.kOid.toString(), new FlexEventDescriptor(InsufficientRuntimeAvailable.kOid, warning));
			flexEvents.put(SufficientRuntimeAvailable.kOid.toString(), new NoShutdownDescriptor(SufficientRuntimeAvailable.kOid, informational));
			flexEvents.put(CommunicationLost.kOid.toString(), new FlexEventDescriptor(CommunicationLost.kOid, warning));
			flexEvents.put(CommunicationLostWhileOnBattery.kOid.toString(), new FlexEventDescriptor(CommunicationLostWhileOnBattery.kOid, critical));
			flexEvents.put(CommunicationNotEstablished.kOid.toString(), new FlexEventDescriptor(CommunicationNotEstablished.kOid,warning));
            // A null capabilities model counts as RTC supported here, so the calibration events
            // are added when no model is registered.
            if (theUPSData == null || theUPSData.isRTCSupported())
            {
    			flexEvents.put(CalibrationCanceled.kOid.toString(), new NoShutdownDescriptor(CalibrationCanceled.kOid, informational));
    			flexEvents.put(CalibrationComplete.kOid.toString(), new NoShutdownDescriptor(CalibrationComplete.kOid, informational));
    			flexEvents.put(CalibrationStarted.kOid.toString(), new NoShutdownDescriptor(CalibrationStarted.kOid, informational));
            }
            
			flexEvents.put(SelfTestFailed.kOid.toString(), new FlexEventDescriptor(SelfTestFailed.kOid,warning));
			flexEvents.put(SelfTestInitiated.kOid.toString(), new NoShutdownDescriptor(SelfTestInitiated.kOid,informational));
			flexEvents.put(SelfTestPassed.kOid.toString(), new NoShutdownDescriptor(SelfTestPassed.kOid, informational));
			if (theOutputSystem != null && theOutputSystem.isRealPowerPctSupported()) 
			{
				flexEvents.put(OutputLoadInRange.kOid.toString(), new NoShutdownDescriptor(OutputLoadInRange.kOid, informational));
	            flexEvents.put(OutputLoadThresholdExceeded.kOid.toString(), new FlexEventDescriptor(OutputLoadThresholdExceeded.kOid, warning));
			}
			flexEvents.put(Overload.kOid.toString(), new FlexEventDescriptor(Overload.kOid, warning));
			flexEvents.put(OverloadSolved.kOid.toString(), new NoShutdownDescriptor(OverloadSolved.kOid, informational));
			flexEvents.put(BatteryNeedsReplacing.kOid.toString(), new FlexEventDescriptor(BatteryNeedsReplacing.kOid, warning));
			flexEvents.put(BatteryReplaced.kOid.toString(), new NoShutdownDescriptor(BatteryReplaced.kOid, informational));
			// This event is registered only for Smart-UPS models.
			flexEvents.put(InvalidShutdownDelay.kOid.toString(), new FlexEventDescriptor(InvalidShutdownDelay.kOid, informational));
			flexEvents.put(BatteryDischarged.kOid.toString(), new FlexEventDescriptor(BatteryDischarged.kOid, warning));
		}
		// Matches by mask alone, with no capability check. kMatrix, the OL variants,
		// kSmartUPSCougar and kSmartUPSOLRev3 are not listed, so for those models these events are
		// added only if the kBackUPS capability branch applies.
		if(testMask((kBackUPSPro | kPowerStack | kSmartUPS3G | kSmartUPS35G | kSmartUPS420620 | kSmartUPSXL
				| kSmartUPS36G | kStallion | kSmartUPS4G | kSmartUPSFox), upsMask)) 
		{
		    flexEvents.put(SmartBoostEnabled.kOid.toString(), new NoShutdownDescriptor(SmartBoostEnabled.kOid, warning));
		    flexEvents.put(SmartTrimEnabled.kOid.toString(), new NoShutdownDescriptor(SmartTrimEnabled.kOid, warning));
		    flexEvents.put(SmartBoostNotEnabled.kOid.toString(), new NoShutdownDescriptor(SmartBoostNotEnabled.kOid, informational));
		    flexEvents.put(SmartTrimNotEnabled.kOid.toString(), new NoShutdownDescriptor(SmartTrimNotEnabled.kOid, informational));
	            flexEvents.put(ExtendedUndervoltage.kOid.toString(), new NoShutdownDescriptor(ExtendedUndervoltage.kOid, warning) );
	            flexEvents.put(ExtendedOvervoltage.kOid.toString(), new NoShutdownDescriptor(ExtendedOvervoltage.kOid, warning) );
	            flexEvents.put(FrequentUndervoltage.kOid.toString(), new NoShutdownDescriptor(FrequentUndervoltage.kOid, warning) );
        		flexEvents.put(FrequentOvervoltage.kOid.toString(), new NoShutdownDescriptor(FrequentOvervoltage.kOid, warning) );
			
		}
		
		// Charger, SmartCell and fan events are added only when the kMatrix bit is set.
		if(testMask(kMatrix, upsMask)) {
			flexEvents.put(BatteryChargerFailure.kOid.toString(), new FlexEventDescriptor(BatteryChargerFailure.kOid, warning)); 
    	  	flexEvents.put(BatteryChargerNormal.kOid.toString(), new NoShutdownDescriptor(BatteryChargerNormal.kOid,informational));
			flexEvents.put(CheckSmartCellSignal.kOid.toString(), new FlexEventDescriptor(CheckSmartCellSignal.kOid, warning)); 
    	  	flexEvents.put(SmartCellSignalReturned.kOid.toString(), new NoShutdownDescriptor(SmartCellSignalReturned.kOid,informational));
			flexEvents.put(ElectronicsUnitFanFailure.kOid.toString(), new FlexEventDescriptor(ElectronicsUnitFanFailure.kOid,warning) );
			flexEvents.put(ElectronicsUnitFanNormal.kOid.toString(), new NoShutdownDescriptor(ElectronicsUnitFanNormal.kOid, informational) );
			flexEvents.put(IsolationUnitFanFailure.kOid.toString(), new FlexEventDescriptor(IsolationUnitFanFailure.kOid,warning) );
			flexEvents.put(IsolationUnitFanNormal.kOid.toString(), new NoShutdownDescriptor(IsolationUnitFanNormal.kOid, informational) );
		}
		
		// kStallion is included here but left out of the two bypass blocks that follow, so a
		// Stallion mask gets only the internal fault and bypass-ended pair.
		if(testMask(kMatrix, upsMask) || testMask((kSmartUPSOL | kSmartUPSOLRev2 | kSmartUPSOLRev3 | kSmartUPSCougar | kStallion), upsMask))
		{
			flexEvents.put(BypassInternalFault.kOid.toString(), new FlexEventDescriptor(BypassInternalFault.kOid,warning));
			flexEvents.put(BypassEnded.kOid.toString(), new NoShutdownDescriptor(BypassEnded.kOid ,informational));
		}
		
		// Uses the same model test as the next block; the two are kept as separate steps, so
		// either can be changed without affecting the other.
		if(testMask(kMatrix, upsMask) || testMask((kSmartUPSOL | kSmartUPSOLRev2 | kSmartUPSOLRev3 | kSmartUPSCougar), upsMask))
		{
			flexEvents.put(BypassMaintenance.kOid.toString(), new FlexEventDescriptor( BypassMaintenance.kOid, informational) );
		}
		
	    if(testMask(kMatrix, upsMask) || testMask((kSmartUPSOL | kSmartUPSOLRev2 | kSmartUPSOLRev3 | kSmartUPSCougar), upsMask))
	    {
	    	flexEvents.put(BypassUserInitiated.kOid.toString(), new FlexEventDescriptor( BypassUserInitiated.kOid, informational) );
	    	flexEvents.put(BypassRelayMalfunction.kOid.toString(), new FlexEventDescriptor(BypassRelayMalfunction.kOid,warning));
	      	flexEvents.put(BypassRelayNormal.kOid.toString(), new NoShutdownDescriptor(BypassRelayNormal.kOid,informational));
	      	flexEvents.put(MainRelayMalfunction.kOid.toString(), new FlexEventDescriptor(MainRelayMalfunction.kOid, warning));
	      	flexEvents.put(MainRelayNormal.kOid.toString(), new NoShutdownDescriptor(MainRelayNormal.kOid, informational));
		  	flexEvents.put(BypassPowerSupplyFailure.kOid.toString(), new FlexEventDescriptor(BypassPowerSupplyFailure.kOid,warning));
	      	flexEvents.put(BypassPowerSupplyNormal.kOid.toString(), new NoShutdownDescriptor(BypassPowerSupplyNormal.kOid,informational));
		  	flexEvents.put(ContactorStuckInBypass.kOid.toString(), new FlexEventDescriptor(ContactorStuckInBypass.kOid,warning) );
          	flexEvents.put( ContactorStuckInOnPosition.kOid.toString(), new FlexEventDescriptor(ContactorStuckInOnPosition.kOid, warning) );
		  	flexEvents.put( BypassContactorOk.kOid.toString(), new NoShutdownDescriptor( BypassContactorOk.kOid, informational) );
		  	flexEvents.put( InverterFault.kOid.toString(), new FlexEventDescriptor( InverterFault.kOid, warning) );
		  	flexEvents.put( InverterNormal.kOid.toString(), new NoShutdownDescriptor( InverterNormal.kOid, informational) );
		  	// Battery removal uses FlexEventDescriptor while installation uses
		  	// NoShutdownDescriptor, matching the fault/normal pattern used elsewhere.
		  	flexEvents.put(BatteryRemoved.kOid.toString(),  new FlexEventDescriptor( BatteryRemoved.kOid, informational) );
          	flexEvents.put(BatteryInstalled.kOid.toString(), new NoShutdownDescriptor( BatteryInstalled.kOid, informational) );
		  
		}
		
		if(testMask(kStallion, upsMask)) {
			// For Stallion, both the fault and the normal events use FlexEventDescriptor, unlike
			// most fault/normal pairs in this method.
			flexEvents.put(AVRRelayFault.kOid.toString(), new FlexEventDescriptor(AVRRelayFault.kOid,warning));
			flexEvents.put(AVRRelayNormal.kOid.toString(), new FlexEventDescriptor(AVRRelayNormal.kOid,informational));
			flexEvents.put(UPSInternalFault.kOid.toString(), new FlexEventDescriptor(UPSInternalFault.kOid,warning));
			flexEvents.put(UPSInternalNormal.kOid.toString(), new FlexEventDescriptor(UPSInternalNormal.kOid,informational));
		}

        // Fetches the same capabilities model as theUPSData. The three checks below depend only on
        // capabilities, not on the mask, so they also apply to an unknown mask.
        IUPSCapabilities theUPSCaps = DataModelRegistry
        .getDataModel(IUPSCapabilities.class);
        if (theUPSCaps != null && theUPSCaps.isGreenModeSupported())
        {
    	  	flexEvents.put( UPSOnlineHighEfficiency.kOid.toString(), new NoShutdownDescriptor( UPSOnlineHighEfficiency.kOid, informational) );
        }
        if (theUPSCaps != null && theUPSCaps.isFailureBypassSupported()) {
    	  	flexEvents.put( BypassFailure.kOid.toString(), new FlexEventDescriptor(BypassFailure.kOid, warning));
        }
        // The outlet event needs a registered capabilities model that reports none of LynxDSP,
        // UPSLink or Back-UPS; a missing model skips it.
        if (theUPSCaps != null && !theUPSCaps.isLynxDSP() && !theUPSCaps.isUPSLinkUPS() && !theUPSCaps.isBackUPS()) {
	      flexEvents.put(PCBEOutletTurningOff.kOid.toString(), new NoShutdownDescriptor(PCBEOutletTurningOff.kOid, warning));
        }
        // Compared with the first debug line, the size change shows how many UPS events this pass
        // added; it does not count keys that were overridden.
        msg = String.format("postProcess: Event Table Size: %d, UPS Mask: %d, Country Code: %d", 
        						flexEvents.size(), upsMask, countryCode);
        theLogger.debug(msg);
        if(M11Debug.Invocations) M11Debug.exit(this);
	}
	
	/**
	 * Runs last, and only the env card bit matters. Example: accessoryMask 0x1 or 0x3 adds all
	 * sixteen contact, humidity and temperature events; 0x2 adds none.
	 */
	private void addEnvironmentEvents(Hashtable flexEvents, int accessoryMask) {
	    if(M11Debug.Invocations) M11Debug.enter(this);
		if(testMask(kEnvCard, accessoryMask)) {
			// The four contacts and two probes each get a fault/normal pair: the fault uses
			// FlexEventDescriptor at warning, and the normal uses NoShutdownDescriptor at
			// informational.
			flexEvents.put(ContactFault1.kOid.toString(), new FlexEventDescriptor(ContactFault1.kOid, warning));
			flexEvents.put(ContactNormal1.kOid.toString(), new NoShutdownDescriptor(ContactNormal1.kOid, informational));
			flexEvents.put(ContactFault2.kOid.toString(), new FlexEventDescriptor(ContactFault2.kOid, warning));
			flexEvents.put(ContactNormal2.kOid.toString(), new NoShutdownDescriptor(ContactNormal2.kOid, informational));
			flexEvents.put(ContactFault3.kOid.toString(), new FlexEventDescriptor(ContactFault3.kOid, warning));
			flexEvents.put(ContactNormal3.kOid.toString(), new NoShutdownDescriptor(ContactNormal3.kOid, informational));
			flexEvents.put(ContactFault4.kOid.toString(), new FlexEventDescriptor(ContactFault4.kOid, warning));
			flexEvents.put(ContactNormal4.kOid.toString(), new NoShutdownDescriptor(ContactNormal4.kOid, informational));
			
			flexEvents.put(HumidityInRangeProbe1.kOid.toString(), new NoShutdownDescriptor(HumidityInRangeProbe1.kOid, informational));
			flexEvents.put(HumidityOutOfRangeProbe1.kOid.toString(), new FlexEventDescriptor(HumidityOutOfRangeProbe1.kOid, warning));
			flexEvents.put(HumidityInRangeProbe2.kOid.toString(), new NoShutdownDescriptor(HumidityInRangeProbe2.kOid, informational));
			flexEvents.put(HumidityOutOfRangeProbe2.kOid.toString(), new FlexEventDescriptor(HumidityOutOfRangeProbe2.kOid, warning));
			
			flexEvents.put(TempInRangeProbe1.kOid.toString(), new NoShutdownDescriptor(TempInRangeProbe1.kOid, informational));
			flexEvents.put(TempOutOfRangeProbe1.kOid.toString(), new FlexEventDescriptor(TempOutOfRangeProbe1.kOid, warning));
			flexEvents.put(TempInRangeProbe2.kOid.toString(), new NoShutdownDescriptor(TempInRangeProbe2.kOid, informational));
			flexEvents.put(TempOutOfRangeProbe2.kOid.toString(), new FlexEventDescriptor(TempOutOfRangeProbe2.kOid, warning));
		}
			
		if(M11Debug.Invocations) M11Debug.exit(this);
	}
}
