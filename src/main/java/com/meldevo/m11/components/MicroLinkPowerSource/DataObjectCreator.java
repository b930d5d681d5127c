/*
 * Builds the data objects a MicroLink power source exposes, choosing which ones to create from
 * capability models in DataModelRegistry and from a probe of the device. Persistent objects are
 * created once and cached in fields, so later calls hand back the same instances, while transient
 * objects are built fresh on every call. For transient objects, the UPS capabilities model chooses
 * between a short simple-signalling set and the full set of configuration, state and device
 * objects, which are appended to one vector in that order. Configuration-backed objects take the
 * IConfiguration, state objects take the data source, and device objects take the
 * IDeviceTranslator, sometimes with the data source as well.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.CalibrationDate;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.CalibrationResult;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.ConnectedDevices;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.ContactLocation;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.ContactPerson;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.DeviceURL;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.HiInternalTempThreshold;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.InternalTempWarningThreshold;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.LowRuntimeThreshold;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.Notes;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.OutletGroupsConfigured;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.OutputLoadThreshold;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.SelfTestDate;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.SelfTestResult;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.TimeOnBatteryThreshold;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ACPresent;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.AbnormalConditionRegister;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BatteryCapacity;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BatteryDate;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BatteryPresent;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BatteryVoltage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassHighVoltageTransfer;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassInternalFault;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassInverterCommand;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassLowVoltageTransfer;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassOutputFrequency;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassStatusRegister;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.CompositeAudibleAlarm;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.DeviceName;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Discharging;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.EnergyUsage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ExtendedSleep;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.FirmwareRevision;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.HighEfficiency;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.HighTransferVoltage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.InputLineFailCause;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.InputLineVoltage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.InternalBatteryTemp;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LightsTest;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LoadCurrent;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LoadPowerInPercent;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LowBatteryRuntime;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LowTransferVoltage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ManufactureDate;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Manufacturer;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.MicrolinkDOMQuery;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Model;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.NumberOfBatteryPacksConfigurable;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputFrequency;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputLineMaxLoad;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputLoad;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputVoltage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputVoltageSelection;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Overload;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.PowerConditioning;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.PowerSouceName;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.PutToSleep;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.RemainingTimeLimitExpired;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.RuntimeCalibration;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.RuntimeRemaining;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.SelfTest;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.SelfTestDiagnosticSchedule;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Sensitivity;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.SerialNumber;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ShutdownDelay;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ShutdownOutlets;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ShutdownUPSOnBattery;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.StatusRegister;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.TurnOff;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.TurnOnDelay;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.BatteryDisconnected;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.BypassReasonState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.CalibrationState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.CommState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.CompositeDeviceState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.DeviceState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.InternalTemp;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.LowRuntimeState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.OutputLoadState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.SelfTestState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.SiteWiringFault;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.TimeOnBattery;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.battery.LoadPower;

import java.util.Vector;

/**
 * Holds the configuration and translator given at construction; every created object that needs
 * either one receives these same references.
 */
public class DataObjectCreator implements IDataObjectCreator
{
	/**
	 * Device objects are built on this translator, and isLynxDSP queries it directly to pick
	 * between the two bypass-related branches.
	 */
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Threshold, date, result and contact objects read their values through this configuration.
	 */
	private IConfiguration 	  theConfiguration;
	
	/**
	 * These six cached persistent objects stay null until the first createPersistentDataObjects
	 * call, and after that the same instances are reused on every call.
	 */
	private IDataObject theDeviceURL;
	private IDataObject theContactPerson;
	private IDataObject theContactLocation;
	/**
	 * Built from the data source passed on the first persistent call; later calls keep this
	 * instance even if they pass a different data source.
	 */
	private IDataObject theCommState;
	private IDataObject theNotes;
	private IDataObject theConnectedDevices;
     
	/**
	 * Only stores the two references; no data object exists until one of the create methods runs.
	 */
	public DataObjectCreator(IConfiguration configuration, IDeviceTranslator translator)
    {
		theConfiguration = configuration;
		theDeviceTranslator = translator;
		
	}
	
	/**
	 * Lazily creates each persistent object the first time it is needed, then returns all six in a
	 * fixed order inside a vector.
	 */
	public Vector<IDataObject> createPersistentDataObjects(IPowerSourceDataSource dataSource)
	{
		// Each call returns a new vector, but its elements are the cached instances, so two calls
		// return different vectors that hold the same six objects.
		Vector<IDataObject> dataObjects = new Vector<IDataObject>();
		
		if(null == theDeviceURL) {
			theDeviceURL = new DeviceURL(theConfiguration);
		}
		if(null == theContactPerson) {
			theContactPerson = new ContactPerson(theConfiguration);
		}
		if(null == theContactLocation) {
			theContactLocation = new ContactLocation(theConfiguration);
		}
		// This is the only persistent object built from the data source rather than the
		// configuration, which is why the data source argument matters only on the first call.
		if(null == theCommState) {
			theCommState = new CommState(dataSource);
		}
		if(null == theNotes) {
			theNotes = new Notes(theConfiguration);
		}
		
		if(null == theConnectedDevices) {
			theConnectedDevices = new ConnectedDevices(theConfiguration);
		}

		// The order is CommState first, then the configuration-backed objects; this order is the
		// order of the returned vector.
		dataObjects.addElement(theCommState);
		dataObjects.addElement(theDeviceURL);
		dataObjects.addElement(theContactPerson);
		dataObjects.addElement(theContactLocation);
		dataObjects.addElement(theNotes);
		dataObjects.addElement(theConnectedDevices);
		
		return dataObjects;
	}
	
	/**
	 * Appends the reduced set used when the UPS reports simple signalling to the caller's vector
	 * and returns that same vector, so the caller owns it and any earlier elements stay ahead of
	 * the new ones.
	 */
	public Vector<IDataObject> createSimpleSignalingDataObjects(Vector<IDataObject> dataObjects, IPowerSourceDataSource dataSource) {
		if(M11Debug.Development) M11Debug.log("MicroLinkPowerSource DOC creating simple signaling DO's");
		
		// Configuration-backed thresholds come first, followed by data-source state objects and
		// then translator-backed device objects.
		dataObjects.addElement(new LowRuntimeThreshold(theConfiguration));
		dataObjects.addElement(new TimeOnBatteryThreshold(theConfiguration));
		dataObjects.addElement(new OutletGroupsConfigured(theConfiguration));
		
		dataObjects.addElement(new DeviceState(dataSource));
		dataObjects.addElement(new CompositeDeviceState(dataSource));
		dataObjects.addElement(new LowRuntimeState(dataSource));
		dataObjects.addElement( new TimeOnBattery(dataSource));
		dataObjects.addElement(new BatteryDisconnected(dataSource));

		dataObjects.addElement(new ACPresent(theDeviceTranslator));
		dataObjects.addElement(new LowBatteryRuntime(theDeviceTranslator));
		dataObjects.addElement(new RemainingTimeLimitExpired(theDeviceTranslator, dataSource));
		dataObjects.addElement(new RuntimeRemaining(theDeviceTranslator, dataSource));
		// The cast assumes the data source is an IndependentPowerSource; any other implementation
		// makes this line throw ClassCastException before the object is added.
		dataObjects.addElement(
			new ShutdownDelay(theDeviceTranslator, (IndependentPowerSource)dataSource));
		dataObjects.addElement(new ShutdownUPSOnBattery(theDeviceTranslator, dataSource));
		dataObjects.addElement(new StatusRegister(theDeviceTranslator, dataSource));
		// TurnOff needs the same IndependentPowerSource cast as ShutdownDelay.
		dataObjects.addElement(new TurnOff(theDeviceTranslator, (IndependentPowerSource)dataSource));

		dataObjects.addElement(new PowerConditioning(theDeviceTranslator));
		dataObjects.addElement(new MicrolinkDOMQuery(theDeviceTranslator, dataSource));
		// ShutdownOutlets is the one object here built with no arguments, so it depends on neither
		// the translator nor the data source.
		dataObjects.addElement(new ShutdownOutlets());
		
		
		return dataObjects;
	}

	/**
	 * Returns a new vector on each call, filled either with the full UPS set or with the
	 * simple-signalling set, depending on the registered UPS capabilities.
	 */
	public Vector<IDataObject> createTransientDataObjects(IPowerSourceDataSource dataSource) 
	{
		if(M11Debug.Development) M11Debug.log("MicroLinkPowerSource DOC creating transients");
				
		Vector<IDataObject> dataObjects = new Vector<IDataObject>();
		
		// The capabilities model comes from the global registry rather than from a constructor
		// argument, so it must be registered before this method runs.
		IUPSCapabilities uPSCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		assert(uPSCapabilities != null);
		
		// Exactly one branch runs, so a simple-signalling unit never gets the full configuration,
		// state or device objects, and the full set never includes the shorter list.
		if(!uPSCapabilities.isSimpleSignalling())
		{
			// The three helpers append in sequence to the same vector: configuration objects
			// first, state objects next, device objects last.
			createUPSConfigDataObjects(dataObjects, uPSCapabilities);
			createUPSStateDataObjects(dataObjects, dataSource, uPSCapabilities);
			createUPSDeviceDataObjects(dataObjects, dataSource);
		}
		else
		{
			if(M11Debug.Development) M11Debug.log("Creating Simple Signaling DO's");
			createSimpleSignalingDataObjects(dataObjects, dataSource);
		}
		
		return dataObjects;
	}

	
	/**
	 * Adds the configuration-backed objects; the two temperature thresholds appear only when the
	 * capabilities report the usage checked below.
	 */
	private void createUPSConfigDataObjects(Vector<IDataObject> dataObjects, IUPSCapabilities uPSCapabilities)
	{
		dataObjects.addElement(new CalibrationDate(theConfiguration));

		dataObjects.addElement(new CalibrationResult(theConfiguration));

		// When the capabilities model is null, the temperature thresholds are skipped and every
		// other configuration object is still added.
		if(null != uPSCapabilities)
		{
			// The same usage identifier also gates InternalTemp and InternalBatteryTemp, so the
			// temperature thresholds, state and reading are created together or not at all.
			if (uPSCapabilities.isUsageSupportedFQUN("2:4.5.22"))
			{
				dataObjects.addElement(new HiInternalTempThreshold(theConfiguration));
				dataObjects.addElement(new InternalTempWarningThreshold(theConfiguration));
			}
		}

		dataObjects.addElement(new LowRuntimeThreshold(theConfiguration));
		dataObjects.addElement(new OutputLoadThreshold(theConfiguration));
		dataObjects.addElement(new SelfTestDate(theConfiguration));
		dataObjects.addElement(new SelfTestResult(theConfiguration));
		dataObjects.addElement(new TimeOnBatteryThreshold(theConfiguration));
		dataObjects.addElement(new OutletGroupsConfigured(theConfiguration));
			
	}

	/**
	 * Adds the state objects built on the data source; only InternalTemp depends on a capability
	 * check.
	 */
	private void createUPSStateDataObjects(Vector<IDataObject> dataObjects, IPowerSourceDataSource dataSource, IUPSCapabilities uPSCapabilities)
	{
		dataObjects.addElement(new CalibrationState(dataSource));
		dataObjects.addElement(new DeviceState(dataSource));
		dataObjects.addElement(new CompositeDeviceState(dataSource));

		if(null != uPSCapabilities)
		{
			if (uPSCapabilities.isUsageSupportedFQUN("2:4.5.22"))
				dataObjects.addElement(new InternalTemp(dataSource));
		}

		dataObjects.addElement(new LowRuntimeState(dataSource));
		dataObjects.addElement(new OutputLoadState(dataSource));
		dataObjects.addElement(new SelfTestState(dataSource));
		dataObjects.addElement(new TimeOnBattery(dataSource));
		dataObjects.addElement(new SiteWiringFault(dataSource));
		dataObjects.addElement(new BatteryDisconnected(dataSource));
		dataObjects.addElement(new BypassReasonState(dataSource));
		
	}

	/**
	 * Adds the device objects read through the translator; most are unconditional, and the rest
	 * are gated on the UPS capabilities, the output system model, or whether the device reports
	 * itself as a Lynx DSP.
	 */
	private void createUPSDeviceDataObjects(Vector<IDataObject> dataObjects,IPowerSourceDataSource dataSource)
	{
		// Both models are fetched again from the registry here; the output system model may be
		// null, and then the output frequency, output voltage and transfer voltage objects are all
		// skipped.
		IUPSCapabilities uPSCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		IOutputSystem outputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);
		
		dataObjects.addElement(new AbnormalConditionRegister(theDeviceTranslator));
		dataObjects.addElement(new ACPresent(theDeviceTranslator));
			
		dataObjects.addElement(new BatteryCapacity(theDeviceTranslator, dataSource));

		// This call is made without a null check on the capabilities model, unlike the checks
		// further down.
		if(uPSCapabilities.isBatterySystemDatesSupported())
			dataObjects.addElement(new BatteryDate(theDeviceTranslator));
	
		dataObjects.addElement(new BatteryPresent(theDeviceTranslator));
		dataObjects.addElement(new BatteryVoltage(theDeviceTranslator, dataSource));
		dataObjects.addElement(new CompositeAudibleAlarm(theDeviceTranslator));
		if(null != uPSCapabilities ) {
			if(uPSCapabilities.isUPSNameSupported()) {
				dataObjects.addElement(new DeviceName(theDeviceTranslator));
			}
		}
		dataObjects.addElement(new Discharging(theDeviceTranslator));
		// ExtendedSleep, PutToSleep, ShutdownDelay and TurnOff all cast the data source to
		// IndependentPowerSource, so this method requires that type.
		dataObjects.addElement(new ExtendedSleep(theDeviceTranslator, (IndependentPowerSource)dataSource));
		dataObjects.addElement(new FirmwareRevision(theDeviceTranslator));
		dataObjects.addElement(new InputLineFailCause(theDeviceTranslator));
		dataObjects.addElement(new InputLineVoltage(theDeviceTranslator));
		if(null != uPSCapabilities ) {
			if (uPSCapabilities.isUsageSupportedFQUN("2:4.5.22")) {
				dataObjects.addElement(new InternalBatteryTemp(theDeviceTranslator, dataSource));
			}
		}
		dataObjects.addElement(new LightsTest(theDeviceTranslator));
		dataObjects.addElement(new LowBatteryRuntime(theDeviceTranslator));
			dataObjects.addElement(new ManufactureDate(theDeviceTranslator));
		dataObjects.addElement(new Manufacturer(theDeviceTranslator));
		dataObjects.addElement(new Model(theDeviceTranslator));
		// Output frequency and output voltage are gated on the output system model, not on the UPS
		// capabilities model.
		if(null != outputSystem) {
			if(outputSystem.isOutputFrequencySupported())
				dataObjects.addElement(new OutputFrequency(theDeviceTranslator));
		}
		if(null != uPSCapabilities ) {
			// OutputLoad is added only when this usage identifier is reported as supported.
			if(uPSCapabilities.isUsageSupportedFQUN("2:4.7.28")) {
				dataObjects.addElement(new OutputLoad(theDeviceTranslator));
			
			}
		}
		if(null != outputSystem) {
			if(outputSystem.isOutputVoltageSupported())
				dataObjects.addElement(new OutputVoltage(theDeviceTranslator));
		}
		if(null != uPSCapabilities ) {
			// OutputVoltageSelection has its own usage identifier check.
			if(uPSCapabilities.isUsageSupportedFQUN("2:4.7.2C")) {
				dataObjects.addElement(new OutputVoltageSelection(theDeviceTranslator));
			}
		}
		dataObjects.addElement(new Overload(theDeviceTranslator));
		dataObjects.addElement(new PutToSleep(theDeviceTranslator, (IndependentPowerSource)dataSource));
		dataObjects.addElement(new RemainingTimeLimitExpired(theDeviceTranslator, dataSource));
		dataObjects.addElement(new RuntimeCalibration(theDeviceTranslator, dataSource));
		dataObjects.addElement(new RuntimeRemaining(theDeviceTranslator, dataSource));
		dataObjects.addElement(new SelfTest(theDeviceTranslator));
		if(null != uPSCapabilities) {
			// The diagnostic schedule object is added only when this usage identifier is
			// supported; SelfTest itself is always added.
			if(uPSCapabilities.isUsageSupportedFQUN("2:4.5.18")) {
				dataObjects.addElement(new SelfTestDiagnosticSchedule(theDeviceTranslator));
			}
		}
		dataObjects.addElement(new SerialNumber(theDeviceTranslator));
		dataObjects.addElement(new ShutdownDelay(theDeviceTranslator, (IndependentPowerSource)dataSource));
		dataObjects.addElement(new ShutdownUPSOnBattery(theDeviceTranslator, dataSource));
		dataObjects.addElement(new StatusRegister(theDeviceTranslator, dataSource));
		dataObjects.addElement(new HighEfficiency(theDeviceTranslator));
		dataObjects.addElement(new TurnOff(theDeviceTranslator, (IndependentPowerSource)dataSource));
		dataObjects.addElement(new TurnOnDelay(theDeviceTranslator));

		dataObjects.addElement(new PowerConditioning(theDeviceTranslator));
		
		if(null != uPSCapabilities) {
			// The same CurrentAC usage path gates both LoadCurrent here and the load power choice
			// below.
			if(uPSCapabilities.isUsageSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/usage[@name='CurrentAC']/fqun")) {
				dataObjects.addElement(new LoadCurrent(theDeviceTranslator));
			}
		}
		
		// With a null capabilities model the condition is false, so OutputLineMaxLoad is still
		// added; it is left out only for a known UPSLink or Back-UPS unit, where just a log line
		// is written.
		if(uPSCapabilities!=null&&(uPSCapabilities.isUPSLinkUPS()||uPSCapabilities.isBackUPS()))
		{
			M11Debug.log("UPSLink unit, NOT creating OutputLineMaxLoad data object for apparent power");
		}
	
		else
		{
			dataObjects.addElement(new OutputLineMaxLoad(theDeviceTranslator));
		}

		
		if(null != uPSCapabilities ) {
			if(uPSCapabilities.isUpsEnergyUsageSupported())
				dataObjects.addElement(new EnergyUsage(theDeviceTranslator));
		}
			
		// When CurrentAC is supported, exactly one load power object is added, chosen by probing
		// the device.
		if(null != uPSCapabilities) {
			if(uPSCapabilities.isUsageSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/usage[@name='CurrentAC']/fqun")) {
				try
				{
					// The percent object is built first so its own read can serve as the probe
					// deciding whether the device answers for LoadPower.kOid.
					LoadPowerInPercent loadPercent = new LoadPowerInPercent(theDeviceTranslator);
					// A non-cached read queries the device directly; a result without an error
					// keeps the percent object, otherwise the plain LoadPower object is used
					// instead.
					if(!loadPercent.getNonCachedData(LoadPower.kOid).hasError())
					{
						dataObjects.addElement(loadPercent);
					}
					else
					{
						// Written fully qualified because the imported LoadPower is the battery
						// class from another package, whose kOid is read above.
						dataObjects.addElement(new com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LoadPower(theDeviceTranslator));
					}
				}
				catch(Exception e)
				{
					dataObjects.addElement(new com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LoadPower(theDeviceTranslator));
				}
			}
		}
		
		dataObjects.addElement(new PowerSouceName(theDeviceTranslator));
		dataObjects.addElement(new BypassStatusRegister(theDeviceTranslator));

		// A Lynx DSP unit gets the bypass objects and an unconditional battery pack object; any
		// other unit gets sensitivity, battery pack and transfer voltage objects only where the
		// capability models allow them.
		if(isLynxDSP())
		{
			//for new bypass mlink
			dataObjects.addElement(new BypassHighVoltageTransfer(theDeviceTranslator, dataSource));
			dataObjects.addElement(new BypassLowVoltageTransfer(theDeviceTranslator, dataSource));
			dataObjects.addElement(new BypassInternalFault(theDeviceTranslator));
			dataObjects.addElement(new BypassInverterCommand(theDeviceTranslator));
			dataObjects.addElement(new BypassOutputFrequency(theDeviceTranslator));
			// The Lynx branch passes false to Sensitivity and the other branch passes true, so the
			// flag records which path created the object.
			dataObjects.addElement(new Sensitivity(theDeviceTranslator, false));
			dataObjects.addElement(new NumberOfBatteryPacksConfigurable(theDeviceTranslator));
		}
		else
		{
			//Use Old DO's rather than new Bypass approach
			if(null != uPSCapabilities)
			{
				// Outside the Lynx branch, the battery pack count object depends on external
				// battery pack support instead of being added unconditionally.
				if(uPSCapabilities.isExternalBatteryPacksSupported())
						dataObjects.addElement(new NumberOfBatteryPacksConfigurable(theDeviceTranslator));
			}

			if(null != uPSCapabilities ) {
				if(uPSCapabilities.isSensitivitySupported()) {
					dataObjects.addElement(new Sensitivity(theDeviceTranslator, true));
				}
			}

			// The high and low transfer voltage objects are checked separately, so a unit may get
			// one without the other.
			if(null != outputSystem)
			{
				if(outputSystem.isUpperAcceptableVoltageSupported())
						dataObjects.addElement(new HighTransferVoltage(theDeviceTranslator));
			}
	
			if(null != outputSystem)
			{
				if(outputSystem.isLowerAcceptableVoltageSupported())
						dataObjects.addElement(new LowTransferVoltage(theDeviceTranslator));
			}
			
			
		}
		
		// The DOM query and outlet shutdown objects close both the full and the simple-signalling
		// lists.
		dataObjects.addElement(new MicrolinkDOMQuery(theDeviceTranslator, dataSource));

		
		dataObjects.addElement(new ShutdownOutlets());

	}

        
        /**
         * Always returns a new, empty vector; this creator builds no environment objects.
         */
        public Vector<IDataObject> createEnvironmentDataObjects(IPowerSourceDataSource dataSource) 
        {
				
		
                
				return new Vector<IDataObject>();
		}
        
		/**
		 * Asks the translator whether the device is a Lynx DSP; a CommunicationException leaves
		 * the answer false, so a failed query sends createUPSDeviceDataObjects down the non-Lynx
		 * branch.
		 */
		private boolean isLynxDSP()
		{
			boolean isLynxDSP = false;
			
			try
			{
				isLynxDSP = theDeviceTranslator.isLynxDSP();
			}
			catch(CommunicationException e)
			{
				if(M11Debug.Development)
					M11Debug.log(e);
			}
			// The result is logged in development builds whether it came from the device or from
			// the failure default.
			if(M11Debug.Development)
				M11Debug.log("isLynx :"+isLynxDSP);
				
			return isLynxDSP;
		}
		
		/**
		 * Returns false when no bypass system model is registered; otherwise returns that model's
		 * software bypass command support.
		 */
		private boolean isBypassSupported()
		{
			boolean isBypassSupported = false;
			
			IBypassSystem bypassSystem = DataModelRegistry.getDataModel(IBypassSystem.class);
			if(null != bypassSystem)
			{
				isBypassSupported = bypassSystem.isSoftwareBypassCommandSupported();
			}
				
			return isBypassSupported;
		}
		
}
