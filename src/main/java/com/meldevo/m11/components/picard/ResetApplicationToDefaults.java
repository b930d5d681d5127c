/*
 * Resets the application's configuration to fixed defaults whenever any value is written to this
 * data object. setValue runs five private steps in a fixed order, and each one writes to the
 * IDataSource it fetches from the container given to the constructor. The steps set the shutdown
 * triggers and OS shutdown timing, register a fixed list of events for logging with a 30-day
 * truncation, configure the data logger's columns, truncation, sample rate, display list and
 * enable flag, and register one more event. Reads return null and every oid is reported available.
 * Most failures inside the steps are caught and at most logged, so the caller is told the reset
 * succeeded.
 */
package com.meldevo.m11.components.picard;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryInstalled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryLifeExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryLifeExceededAck;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryLifeNearEnd;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryLifeNearEndAck;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryLifeOk;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryRemoved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.CheckSmartCellSignal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.GracefulShutdown;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.InsufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowRuntimeRemaining;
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.SystemLevelFanFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.SystemLevelFanNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.outlets.OutletShutdownCommanded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.outlets.OutletTurnOffDelayAdjusted;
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
import com.meldevo.m11.ds.events.flexEvents.shutdown.AdministrativeShutdown;
import com.meldevo.m11.ds.events.flexEvents.shutdown.HardShutdownStarted;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.events.internalEvents.application.LogInvalidLogin;
import com.meldevo.m11.ds.events.internalEvents.application.LogUserLoggedIn;
import com.meldevo.m11.ds.events.internalEvents.application.LogUserLoggedOff;
import com.meldevo.m11.ds.events.smartEvents.ExtendedOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.ExtendedUndervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentUndervoltage;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.battery.BatteryVoltage;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;
import com.meldevo.m11.ds.powersource.input.InputFrequency;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.powersource.input.MaximumLineVoltage;
import com.meldevo.m11.ds.powersource.input.MinimumLineVoltage;
import com.meldevo.m11.ds.powersource.output.OutputFrequency;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.dataLoggingGroup.ListOfDataObjectsToLog;
import com.meldevo.m11.ds.services.dataLoggingGroup.SampleRate;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.TruncationPeriod;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.TimeToExecute;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({"MagicNumber", "OverlyComplexClass", "ClassWithTooManyMethods"})
public class ResetApplicationToDefaults implements IDataObject 
{
	// Used for the reset trace and for data-logger errors; most other messages go through M11Debug
	// and appear only when its flags are on.
	private static Logger logger = LogManager.getLogger(ResetApplicationToDefaults.class);
	
	// Set once by the constructor and never replaced. Each step asks it for the data source at
	// call time, so the container only has to hold a data source by the time setValue runs.
	private IDataSourceContainer theDataSourceContainer;
	
	// The eight columns shown in the data log display, a subset of the fourteen columns that
	// setupDataLogger logs. setupDataLogger turns each ObjectId into a string and writes them in
	// this order, which is not the logging order: minimum line voltage comes first here but second
	// in the logged list.
	private static final ObjectId[]	kDisplayedDataLogColumns = {
		MinimumLineVoltage.kOid,
		MaximumLineVoltage.kOid,
		InputLineVoltage.kOid,
		OutputLineVoltage.kOid,
		OutputFrequency.kOid,
		BatteryVoltage.kOid,
		OutputLineLoad.kOid,
		InternalBatteryTemp.kOid
	};
	

	/** The UPS FlexEvents that will be Logged.  For the most part ALL flexEvents will be registered for logging. */
	private static final ObjectId[]	kLoggableFlexEvents = { 
		AdminShutdownCancelled.kOid,
		AdministrativeShutdown.kOid,
		ShutdownStarting.kOid,
		TimeOnBatteryThresholdExceeded.kOid,
		LowRuntimeRemaining.kOid,
		InsufficientRuntimeAvailable.kOid,
		SufficientRuntimeAvailable.kOid,
		PowerFailed.kOid,
		PowerRestored.kOid,
		LowBattery.kOid,
		BatteryDischarged.kOid,
		BatteryChargeInRange.kOid,
		
		SiteWiringFault.kOid,
		SiteWiringNormal.kOid,
		BatteryDisconnected.kOid,
		BatteryReconnected.kOid,
		InternalTemperatureExceeded.kOid,
		InternalTemperatureInRange.kOid,
		InternalTemperatureWarning.kOid,
		
		MonitoringStarted.kOid,
		MonitoringStopped.kOid,
		CommunicationEstablished.kOid,
		LogUserLoggedIn.kOid,
		LogUserLoggedOff.kOid,
		LogInvalidLogin.kOid,
		CommunicationLost.kOid,
		CommunicationLostWhileOnBattery.kOid,
		CommunicationNotEstablished.kOid,
		
		CalibrationCanceled.kOid,
		CalibrationComplete.kOid,
		CalibrationStarted.kOid,
		
		SelfTestFailed.kOid,
		SelfTestInitiated.kOid,
		SelfTestPassed.kOid,
		
		OutputLoadInRange.kOid,
		OutputLoadThresholdExceeded.kOid,
		Overload.kOid,
		OverloadSolved.kOid,

		BatteryNeedsReplacing.kOid,
		BatteryReplaced.kOid,
		
		SmartBoostEnabled.kOid,
		SmartTrimEnabled.kOid,
		SmartBoostNotEnabled.kOid,
		SmartTrimNotEnabled.kOid,
		BatteryChargerFailure.kOid,
		BatteryChargerNormal.kOid,
		MainRelayMalfunction.kOid,
		MainRelayNormal.kOid,
		BypassRelayMalfunction.kOid,
		BypassRelayNormal.kOid,
		IsolationUnitFanFailure.kOid,
		IsolationUnitFanNormal.kOid,
		ElectronicsUnitFanFailure.kOid,
		ElectronicsUnitFanNormal.kOid,
		BypassPowerSupplyFailure.kOid,
		BypassPowerSupplyNormal.kOid,
		ContactorStuckInBypass.kOid,
		ContactorStuckInOnPosition.kOid,
		BypassContactorOk.kOid,
		BypassMaintenance.kOid,
		BypassInternalFault.kOid,
		BypassUserInitiated.kOid,
		BypassEnded.kOid,
		CheckSmartCellSignal.kOid,
		SmartCellSignalReturned.kOid,
		SystemLevelFanFault.kOid,
		SystemLevelFanNormal.kOid,
		InverterFault.kOid,
		InverterNormal.kOid,
		BatteryRemoved.kOid,
		BatteryInstalled.kOid,
		
		ContactFault1.kOid,
		ContactNormal1.kOid,
		ContactFault2.kOid,
		ContactNormal2.kOid,
		ContactFault3.kOid,
		ContactNormal3.kOid,
		ContactFault4.kOid,
		ContactNormal4.kOid,
		HumidityInRangeProbe1.kOid,
		HumidityOutOfRangeProbe1.kOid,
		HumidityInRangeProbe2.kOid,
		HumidityOutOfRangeProbe2.kOid,
		TempInRangeProbe1.kOid,
		TempOutOfRangeProbe1.kOid,
		TempInRangeProbe2.kOid,
		TempOutOfRangeProbe2.kOid,
		AVRRelayFault.kOid,
		AVRRelayNormal.kOid,
		
		UPSInternalFault.kOid,
		UPSInternalNormal.kOid,
		InvalidShutdownDelay.kOid,
		ConfigFileInvalid.kOid,
		
		UPSOnlineHighEfficiency.kOid,
		PCBEOutletTurningOff.kOid,
		OutletShutdownCommanded.kOid,
		OutletTurnOffDelayAdjusted.kOid,
		BatteryLifeOk.kOid,
		BatteryLifeNearEnd.kOid,
		BatteryLifeExceeded.kOid,
		BatteryLifeNearEndAck.kOid,
		BatteryLifeExceededAck.kOid,
		BypassFailure.kOid,
		
		FrequentOvervoltage.kOid,
		FrequentUndervoltage.kOid,
		ExtendedOvervoltage.kOid,
		ExtendedUndervoltage.kOid
	};

	
	
	// Package-private and does no work beyond storing the container. No data source is fetched
	// here, so building the object has no effect on the device configuration.
	ResetApplicationToDefaults(IDataSourceContainer theDataSourceContainer)
	{
		if (M11Debug.Invocations) {M11Debug.enter(this);}
		this.theDataSourceContainer = theDataSourceContainer;
		
		if (M11Debug.Invocations) {M11Debug.exit(this);}
	}
	

    // Always returns null whatever the oid, because the object holds no value to read back. The
    // debug enter and exit traces run back to back.
    @Override
    @SuppressWarnings("RefusedBequest")
	public Object getValue(ObjectId oid) throws CommunicationException 
    {
		if (M11Debug.Invocations) {M11Debug.enter(this);}
		if (M11Debug.Invocations) {M11Debug.exit(this);}
		return null;
    }

    // Ignores the selector and delegates to the one-argument getValue, so it also returns null.
    @Override
    @SuppressWarnings("RefusedBequest")
	public Object getValue(ObjectId oid, Object selector) throws CommunicationException 
    {
		if (M11Debug.Invocations) {M11Debug.enter(this);}
		if (M11Debug.Invocations) {M11Debug.exit(this);}
		return getValue(oid);
    }

    // Both oid and value are ignored: any write, whatever its content, triggers the full reset.
    // The result must not be null, because it is marked successful at the end.
    @Override
    @SuppressWarnings("RefusedBequest")
	public void setValue(ObjectId oid, Object value, SetResult result) throws InvalidValueException, CommunicationException 
    {
    	if (M11Debug.Invocations) {M11Debug.enter(this);}
    	// Logged at debug level once per reset, before any step runs.
    	logger.debug("reset the application to defaults");
    	// Shutdown defaults go first. The later event-log registration covers LowRuntimeRemaining,
    	// LowBattery, InternalTemperatureExceeded and CommunicationLostWhileOnBattery, which are
    	// also the events added here as shutdown triggers.
    	setShutdownDefaults();
    	enableLoggingForAllEvents();
		setBroadcasterDefaults();
		// The data logger is configured after event logging. Its data-log truncation and enable
		// flags are separate objects from the event-log ones set just before.
		setupDataLogger();
    	// Registers HardShutdownStarted, which kLoggableFlexEvents does not contain, so it is
    	// logged only because of this last step.
    	enableLoggingForSpecificEvents();
		// Set to true whenever the steps return, even if individual writes failed. Those failures
		// are swallowed or show up only in debug or error logs, so this result does not confirm
		// that each default was applied.
		result.setSuccessful(true);
    	
		if (M11Debug.Invocations) {M11Debug.exit(this);}
    }

    // Reports every oid as available, so the reset can always be requested.
    @Override
    public IAvailability getAvailability(ObjectId oid) 
    {
		if (M11Debug.Invocations) {M11Debug.enter(this);}
		if (M11Debug.Invocations) {M11Debug.exit(this);}
		return new Availability(true);
    }

    // Returns null for every oid; no value range is offered, which fits a setValue that ignores
    // its value.
    @Override
    @SuppressWarnings("RedundantRethrow")
	public IAllowedValues getAllowedValues(ObjectId oid) 
    {
		if (M11Debug.Invocations) {M11Debug.enter(this);}
		if (M11Debug.Invocations) {M11Debug.exit(this);}
		return null;
	}
	
    // Returns null for every oid; this object supplies no formatter.
    @Override
    public IFormatter getFormatter(ObjectId oid) 
    {
		if (M11Debug.Invocations) {M11Debug.enter(this);}
		if (M11Debug.Invocations) {M11Debug.exit(this);}
		return null;
	}

    // Sets the inverter shutoff type, then adds five shutdown triggers, then gives the OS shutdown
    // a delay and an execution time of 60. Each write's SetResult is checked, but a failure is
    // only logged when the Critical flag is on, and the next write still runs.
    private void setShutdownDefaults()
    {
    	if (M11Debug.Invocations) {M11Debug.enter(this);}
    
    	// Bound as the value of every shutdown-trigger binding below, then reassigned to 60 for
    	// the OS shutdown timings, so the trigger writes must stay before that reassignment.
    	Integer	value = 0;
    	
    	// One try covers every write in this method. An exception from any write, or a null data
    	// source, which fails on the first set, silently skips all the writes after it, and the
    	// empty catch leaves no trace.
    	try
		{
			IDataSource dataSource = theDataSourceContainer.getDataSource();
			
			//===========================
	    	// InverterShutoffType
	    	SetResult setResult;
	    	// Sets the inverter shutoff type to the mode named kUPSRestartsOnPowerReturn on
	    	// InverterShutoffType.
	    	setResult = dataSource.set(
	    					InverterShutoffType.kOid,
	    					InverterShutoffType.kUPSRestartsOnPowerReturn);
	
			// A failure is logged only when M11Debug.Critical is on and does not stop the
			// remaining shutdown writes.
			if (!setResult.wasSuccessful() && M11Debug.Critical) {M11Debug.log("Unable to set inverter shutoff type");}
	
	    	//===========================
	    	// shutdown due to low runtime remaining
	    	VariableBinding variableBinding = new VariableBinding(LowRuntimeRemaining.kOid, value);
			// Each trigger is a write to AddShutdownTrigger whose binding pairs an event oid with
			// 0. The five writes cover LowRuntimeRemaining, LowBattery, GracefulShutdown,
			// InternalTemperatureExceeded and CommunicationLostWhileOnBattery, in that order.
			setResult = dataSource.set(AddShutdownTrigger.kOid, variableBinding);
			
			if (!setResult.wasSuccessful() && M11Debug.Critical) {M11Debug.log("Unable to set low runtime shutoff");}
			
			// low battery
			variableBinding = new VariableBinding(LowBattery.kOid, value);
	        // A new binding is built for each trigger rather than reusing the previous one.
	        setResult = dataSource.set(AddShutdownTrigger.kOid, variableBinding);
	        
	        if (!setResult.wasSuccessful() && M11Debug.Critical) {M11Debug.log("Unable to add ShutdownTrigger for LowBattery Event");}
	
	        // graceful shutdown
	        variableBinding = new VariableBinding(GracefulShutdown.kOid, value);
	        // GracefulShutdown is a shutdown trigger here but is not in kLoggableFlexEvents, so
	        // the reset does not register it for event logging.
	        setResult = dataSource.set(AddShutdownTrigger.kOid, variableBinding);
	
	        if (!setResult.wasSuccessful() && M11Debug.Critical) {M11Debug.log("Unable to add ShutdownTrigger for Graceful Shutdown Event");}
	
	        // internal temp exceeded
	        variableBinding = new VariableBinding(InternalTemperatureExceeded.kOid, value);
	        // Unlike the neighbouring triggers, there is no blank line before its failure check,
	        // but the handling is the same.
	        setResult = dataSource.set(AddShutdownTrigger.kOid, variableBinding);
	        if (!setResult.wasSuccessful() && M11Debug.Critical) {M11Debug.log("Unable to add ShutdownTrigger for TempExceeded");}
	
	        // communication lost while on battery
	        variableBinding = new VariableBinding(CommunicationLostWhileOnBattery.kOid, value);
	        // Last of the five triggers; the binding value is still 0 at this point.
	        setResult = dataSource.set(AddShutdownTrigger.kOid, variableBinding);
	        
	        if (!setResult.wasSuccessful() && M11Debug.Critical) {M11Debug.log("Unable to add ShutdownTrigger for CommunicationLostWhileOnBattery");}
	
	       	// operating system shutdown type
	       	value = 60;
	       	// The binding key is the OSshutdown capability and the target object is
	       	// DelayBeforeExecuting, so 60 is the delay stored for that shutdown action.
	       	variableBinding = new VariableBinding(OSshutdown.kOid, value);
	       	setResult = dataSource.set(DelayBeforeExecuting.kOid, variableBinding);
	       	if (!setResult.wasSuccessful() && M11Debug.Critical) {M11Debug.log("Unable to set DelayBeforeExecuting value for OSshutdown");}
	       	// Rebuilt with the same oid and value 60 for the TimeToExecute write, so both timings
	       	// for OSshutdown end up equal.
	       	variableBinding = new VariableBinding(OSshutdown.kOid, value);
	       	setResult = dataSource.set(TimeToExecute.kOid, variableBinding);
	       	if (!setResult.wasSuccessful() && M11Debug.Critical) {M11Debug.log("Unable to set TimeToExecute value for OSshutdown");}

		} catch (Exception e) 
		{
		}
    	
    	
     	// Reached after a caught exception as well, so the exit trace still pairs with the enter
     	// trace.
     	if (M11Debug.Invocations) {M11Debug.exit(this);}
    }

	// Registers each event in kLoggableFlexEvents for logging, in array order, by writing
	// RegisterEventToLog once per event. It then sets the event log's truncation period and
	// enables truncation.
	private void enableLoggingForAllEvents()
	{
		if (M11Debug.Invocations) {M11Debug.enter(this);}
		
		// Set up Event Logging
		IDataSource dataSource = theDataSourceContainer.getDataSource();
		// Receives each registration result but is never read, so a rejected registration goes
		// unnoticed.
		SetResult setResult = null;
		int length = kLoggableFlexEvents.length;
		@SuppressWarnings("UnusedAssignment")
		ObjectId objectId = null;
		
		@SuppressWarnings("UnusedAssignment")
		VariableBinding variableBinding = null;
		// The same zero value is bound to every event, giving each registration an all-zero
		// bitfield.
		Integer	defaultBitfieldValue = 0;				// Default of all bits in bitfield to zero (0)
		
		// A null data source skips registration and truncation alike, with no log, and setValue
		// still reports success.
		if (null != dataSource)
		{
			for (int i = 0; i < length; i++)
			{
				objectId = kLoggableFlexEvents[i];
				variableBinding = new VariableBinding(objectId, defaultBitfieldValue);
				
				// The try is inside the loop, so a registration that throws skips only that event
				// and the loop continues with the next one.
				try {
					setResult = dataSource.set(RegisterEventToLog.kOid, variableBinding);
				}
				catch (Exception e){}
			}
			
			// Set up the truncation for the event log; i.e. 30 days.
			try 
			{ 
				// 30 * 60 * 60 * 24 = 2,592,000, the number of seconds in 30 days, as the comment
				// above says. Both writes share one try, so if this write throws, truncation is
				// never enabled.
				dataSource.set(TruncationPeriod.kOid, 30 * 60 * 60 * 24);
				// Enable the truncation for the event log
				dataSource.set(EnableTruncation.kOid, Boolean.TRUE);
			}
			catch (Exception e) { }

		}
		
		if (M11Debug.Invocations) {M11Debug.exit(this);}
	}
	
	// Registers HardShutdownStarted for logging with a zero value. Unlike the other steps it has
	// no debug enter or exit traces, and it catches every exception itself.
	private void enableLoggingForSpecificEvents()
	{
		try
		{
			IDataSource dataSource = theDataSourceContainer.getDataSource();
			// Returns before any write when the container holds no data source; the null is logged
			// only under the Critical flag.
			if(null == dataSource)	// A missing data source is an error.
			{
				if (M11Debug.Critical) {M11Debug.log("data source null.");}
				return;
			}
			
			int defaultValue = 0;
			VariableBinding variableBinding;
			variableBinding = new VariableBinding(HardShutdownStarted.kOid, defaultValue);
			// One write to RegisterEventToLog, the same key the bulk registration uses, so
			// HardShutdownStarted is handled like the listed events.
			SetResult result = dataSource.set(RegisterEventToLog.kOid, variableBinding);
			if (!result.wasSuccessful() && M11Debug.Critical) {M11Debug.log("Could not register immediate shutdown event for logging.");}
		}
    	catch(Exception arg) 
    	{ 
			// Any exception, including one from getDataSource, ends up here and is logged only
			// under the Development flag.
			if (M11Debug.Development) {M11Debug.log("Error registering event to log. " + arg);}
    	}
		
		
	}
	
    // Configures the logged data columns, truncation, sample rate and display list, and
    // enables data logging unless the UPS uses simple signalling.
	@SuppressWarnings("RedundantThrowsDeclaration")
	private void setupDataLogger()
	{
		// The data source is fetched outside the try. If it is null, the first set throws inside
		// the try, which logs the error and skips every data-logger setting, including
		// EnableLogging.
		if (M11Debug.Invocations) {M11Debug.enter(this);}
		
		IDataSource dataSource = theDataSourceContainer.getDataSource();
		
		// Same 30 × 86,400 = 2,592,000 seconds as the event-log period, here applied to the data
		// log.
		int truncationPeriod = 30 * 60 * 60 * 24; // 30 days 
		
		// The writes run in sequence under one try, so an exception stops all later settings.
		// EnableLogging comes last, so it is written only after the columns, truncation, sample
		// rate and display list were all accepted without throwing.
		try
		{
			// M11 Data Logging ListOfDataObjectsToLog
			Vector column = new Vector();
			// Fourteen columns in all, each pairing a data object's oid with the label given here.
			// Each column is added with a single call, and the Vector keeps this order when
			// written below.
			column.add(new DataLogColumn(MaximumLineVoltage.kOid,			"Maximum Line Voltage"));
			column.add(new DataLogColumn(MinimumLineVoltage.kOid,			"Minimum Line Voltage"));
			column.add(new DataLogColumn(InputLineVoltage.kOid,				"Line Voltage"));
			column.add(new DataLogColumn(OutputLineVoltage.kOid,			"Output Voltage"));
			column.add(new DataLogColumn(BatteryVoltage.kOid,				"Battery Voltage"));
			column.add(new DataLogColumn(OutputFrequency.kOid,			"Output Frequency"));
			column.add(new DataLogColumn(OutputLineLoad.kOid,				"UPS Load"));
	
			column.add(new DataLogColumn(InternalBatteryTemp.kOid,			"UPS Internal Temperature"));
			// The probe temperature and humidity columns are logged but are not in
			// kDisplayedDataLogColumns, so they are not shown in the display list.
			column.add(new DataLogColumn(TempProbe1.kOid,					"Probe 1 Temperature"));
			column.add(new DataLogColumn(HumidityProbe1.kOid,				"Probe 1 Humidity"));
			column.add(new DataLogColumn(TempProbe2.kOid,					"Probe 2 Temperature"));
			column.add(new DataLogColumn(HumidityProbe2.kOid,				"Probe 2 Humidity"));

			column.add(new DataLogColumn(InputFrequency.kOid,				"Input Frequency"));
			column.add(new DataLogColumn(BatteryCapacity.kOid,				"Battery Capacity"));

			// Replaces the list of logged data objects with the fourteen columns built above as
			// one value.
			dataSource.set(ListOfDataObjectsToLog.kOid, column);
			
			// Data log truncation period and truncation enable
			dataSource.set(com.meldevo.m11.ds.services.dataLoggingGroup.TruncationPeriod.kOid, truncationPeriod);
			dataSource.set(com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation.kOid, Boolean.TRUE);

			// The sample rate is written as this literal; nothing here derives it.
			dataSource.set(SampleRate.kOid, 1200000);

			// Set the data log display list
			Vector displayedColumnsVector = new Vector(kDisplayedDataLogColumns.length);

			for(int i=0; i<kDisplayedDataLogColumns.length; ++i)
			{
				// Adds the toString form of each oid at index i, so the display list keeps the
				// order of kDisplayedDataLogColumns. For example, index 0 holds the string for
				// MinimumLineVoltage.kOid.
				displayedColumnsVector.add(i,kDisplayedDataLogColumns[i].toString());
			}
			// The display list is written as strings, while the logged columns above are
			// DataLogColumn objects keyed by ObjectId.
			dataSource.set(com.meldevo.m11.ds.services.picard.DataLogDisplayList.kOid, displayedColumnsVector);

			// Looked up from the registry at reset time; the result decides the EnableLogging
			// value written below.
			IUPSCapabilities capabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
						
			// Data logging is enabled unless the UPS uses simple signalling
			if (null != capabilities)
			{
				// Logging is turned on only when the UPS does not use simple signalling; otherwise
				// EnableLogging is written as false.
				if(capabilities.isSimpleSignalling() == false)
				{
					dataSource.set(EnableLogging.kOid, Boolean.TRUE);
				}
				else
				{
					dataSource.set(EnableLogging.kOid, Boolean.FALSE);
				}
			}
			else
			{
				// With no capabilities model registered, the support cannot be checked, so logging
				// is written as disabled and an error is logged.
				logger.error("DataModelRegistry does not contain a IUPSStatus reference, therefore can not determine if the UPS supports Smart Signaling. Defaulting Data Logging to false (i.e. do not log).");
				dataSource.set(EnableLogging.kOid, Boolean.FALSE);
			}


		} catch (Exception e)
		{
            // Logs only the exception message, which can be null. No further data-logger settings
            // are attempted, and setValue still reports success.
            logger.error(e.getMessage());
       
		}
		
		if (M11Debug.Invocations) {M11Debug.exit(this);}
	}
	
	// Runs between event-log registration and data-logger setup in setValue. Its body only emits
	// the enter and exit traces when invocation debugging is on.
	private void setBroadcasterDefaults()
	{
		if (M11Debug.Invocations) {M11Debug.enter(this);}
		if (M11Debug.Invocations) {M11Debug.exit(this);}
	}



}
