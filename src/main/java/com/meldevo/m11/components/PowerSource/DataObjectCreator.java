/*
 * Builds the device data objects for a power source and registers them in batches with the
 * DataObjectManager. The constructor creates a fixed set of persistent objects, and
 * installPersistentDataObjects registers them. createUPSDataObjects turns a model string and a
 * firmware revision string into a bit mask of UPS type and feature flags, and each createUPS_
 * helper adds objects to one shared Vector whenever the mask holds a bit that helper tests. The
 * EEPROM parameters object built along the way is read for an allowed-values string; that string
 * and a compatibility character decide whether the select, edit and inquiry objects are built and
 * whether the Vector is registered at all. The accessory and simple signaling paths use their own
 * mask or a fixed list, and deviceTranslatorSwitch rebuilds the parameters object used by
 * queryAvailableString.
 */
package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.components.PowerSource.DataObjects.AVRRelayStatus;
import com.meldevo.m11.components.PowerSource.DataObjects.AbnormalConditionRegister;
import com.meldevo.m11.components.PowerSource.DataObjects.AlarmDelay;
import com.meldevo.m11.components.PowerSource.DataObjects.ApparentLoadPower;
import com.meldevo.m11.components.PowerSource.DataObjects.BatteryCapacity;
import com.meldevo.m11.components.PowerSource.DataObjects.BatteryChargerState;
import com.meldevo.m11.components.PowerSource.DataObjects.BatteryCount;
import com.meldevo.m11.components.PowerSource.DataObjects.BatteryDisconnected;
import com.meldevo.m11.components.PowerSource.DataObjects.BatteryVoltage;
import com.meldevo.m11.components.PowerSource.DataObjects.BypassHiTransferPoint;
import com.meldevo.m11.components.PowerSource.DataObjects.BypassLowTransferPoint;
import com.meldevo.m11.components.PowerSource.DataObjects.BypassMode;
import com.meldevo.m11.components.PowerSource.DataObjects.BypassOutputFrequency;
import com.meldevo.m11.components.PowerSource.DataObjects.BypassPowerSupplyFailure;
import com.meldevo.m11.components.PowerSource.DataObjects.BypassRelayState;
import com.meldevo.m11.components.PowerSource.DataObjects.BypassStatus;
import com.meldevo.m11.components.PowerSource.DataObjects.ComPort;
import com.meldevo.m11.components.PowerSource.DataObjects.ComPortState;
import com.meldevo.m11.components.PowerSource.DataObjects.CommStateDataObject;
import com.meldevo.m11.components.PowerSource.DataObjects.CommType;
import com.meldevo.m11.components.PowerSource.DataObjects.CompositeStatus;
import com.meldevo.m11.components.PowerSource.DataObjects.ConnectedDevices;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactFaults;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactLocation;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactName1;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactName2;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactName3;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactName4;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactPerson;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactPositions;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactViolationEnable1;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactViolationEnable2;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactViolationEnable3;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactViolationEnable4;
import com.meldevo.m11.components.PowerSource.DataObjects.Copyright;
import com.meldevo.m11.components.PowerSource.DataObjects.DecimalFirmwareRevision;
import com.meldevo.m11.components.PowerSource.DataObjects.DeviceName;
import com.meldevo.m11.components.PowerSource.DataObjects.DeviceState;
import com.meldevo.m11.components.PowerSource.DataObjects.EepromParams;
import com.meldevo.m11.components.PowerSource.DataObjects.ElectronicsUnitFanStatus;
import com.meldevo.m11.components.PowerSource.DataObjects.EnvironmentCommStatus;
import com.meldevo.m11.components.PowerSource.DataObjects.EnvironmentFirmwareRevision;
import com.meldevo.m11.components.PowerSource.DataObjects.EnvironmentHumidity;
import com.meldevo.m11.components.PowerSource.DataObjects.EnvironmentStatusHandler;
import com.meldevo.m11.components.PowerSource.DataObjects.EnvironmentTemp;
import com.meldevo.m11.components.PowerSource.DataObjects.ExtendedSleep;
import com.meldevo.m11.components.PowerSource.DataObjects.FaultCondition;
import com.meldevo.m11.components.PowerSource.DataObjects.FirmwareRevision;
import com.meldevo.m11.components.PowerSource.DataObjects.GoodLineQuality;
import com.meldevo.m11.components.PowerSource.DataObjects.HiHumidityThresholdProbe1;
import com.meldevo.m11.components.PowerSource.DataObjects.HiHumidityThresholdProbe2;
import com.meldevo.m11.components.PowerSource.DataObjects.HiInternalTempThreshold;
import com.meldevo.m11.components.PowerSource.DataObjects.HiTempThresholdProbe1;
import com.meldevo.m11.components.PowerSource.DataObjects.HiTempThresholdProbe2;
import com.meldevo.m11.components.PowerSource.DataObjects.HiTransferVoltage;
import com.meldevo.m11.components.PowerSource.DataObjects.HighEfficiency;
import com.meldevo.m11.components.PowerSource.DataObjects.HumidityProbe1State;
import com.meldevo.m11.components.PowerSource.DataObjects.HumidityProbe2State;
import com.meldevo.m11.components.PowerSource.DataObjects.InputLineFailCause;
import com.meldevo.m11.components.PowerSource.DataObjects.InputLineVoltage;
import com.meldevo.m11.components.PowerSource.DataObjects.InternalBatteryTemp;
import com.meldevo.m11.components.PowerSource.DataObjects.InternalTemp;
import com.meldevo.m11.components.PowerSource.DataObjects.InternalTempWarningThreshold;
import com.meldevo.m11.components.PowerSource.DataObjects.InverterFault;
import com.meldevo.m11.components.PowerSource.DataObjects.IsolationUnitFanStatus;
import com.meldevo.m11.components.PowerSource.DataObjects.LastBatteryReplacementDate;
import com.meldevo.m11.components.PowerSource.DataObjects.LastSelftestDate;
import com.meldevo.m11.components.PowerSource.DataObjects.LegacyFirmwareRevision;
import com.meldevo.m11.components.PowerSource.DataObjects.LightsTest;
import com.meldevo.m11.components.PowerSource.DataObjects.LoadCurrent;
import com.meldevo.m11.components.PowerSource.DataObjects.LowBatteryRuntime;
import com.meldevo.m11.components.PowerSource.DataObjects.LowHumidityThresholdProbe1;
import com.meldevo.m11.components.PowerSource.DataObjects.LowHumidityThresholdProbe2;
import com.meldevo.m11.components.PowerSource.DataObjects.LowRuntimeState;
import com.meldevo.m11.components.PowerSource.DataObjects.LowRuntimeThreshold;
import com.meldevo.m11.components.PowerSource.DataObjects.LowTempThresholdProbe1;
import com.meldevo.m11.components.PowerSource.DataObjects.LowTempThresholdProbe2;
import com.meldevo.m11.components.PowerSource.DataObjects.LowTransferOneValue;
import com.meldevo.m11.components.PowerSource.DataObjects.LowTransferVoltage;
import com.meldevo.m11.components.PowerSource.DataObjects.MainRelayState;
import com.meldevo.m11.components.PowerSource.DataObjects.ManufactureDate;
import com.meldevo.m11.components.PowerSource.DataObjects.MaximumLineVoltage;
import com.meldevo.m11.components.PowerSource.DataObjects.MinimumLineVoltage;
import com.meldevo.m11.components.PowerSource.DataObjects.MinimumReturnCapacity;
import com.meldevo.m11.components.PowerSource.DataObjects.Model;
import com.meldevo.m11.components.PowerSource.DataObjects.Notes;
import com.meldevo.m11.components.PowerSource.DataObjects.NumberOfBadBatteryPacks;
import com.meldevo.m11.components.PowerSource.DataObjects.NumberOfBatteryPacks;
import com.meldevo.m11.components.PowerSource.DataObjects.NumberOfBatteryPacksConfigurable;
import com.meldevo.m11.components.PowerSource.DataObjects.OutletGroupsConfigured;
import com.meldevo.m11.components.PowerSource.DataObjects.OutputFrequency;
import com.meldevo.m11.components.PowerSource.DataObjects.OutputLoad;
import com.meldevo.m11.components.PowerSource.DataObjects.OutputLoadState;
import com.meldevo.m11.components.PowerSource.DataObjects.OutputLoadThreshold;
import com.meldevo.m11.components.PowerSource.DataObjects.OutputVoltage;
import com.meldevo.m11.components.PowerSource.DataObjects.OutputVoltageOneValue;
import com.meldevo.m11.components.PowerSource.DataObjects.OutputVoltageReporting;
import com.meldevo.m11.components.PowerSource.DataObjects.OutputVoltageSelection;
import com.meldevo.m11.components.PowerSource.DataObjects.PerformSelftest;
import com.meldevo.m11.components.PowerSource.DataObjects.PowerSouceName;
import com.meldevo.m11.components.PowerSource.DataObjects.ProtocolType;
import com.meldevo.m11.components.PowerSource.DataObjects.PutToSleep;
import com.meldevo.m11.components.PowerSource.DataObjects.RedwolfAudibleAlarm;
import com.meldevo.m11.components.PowerSource.DataObjects.ResetEEPROM;
import com.meldevo.m11.components.PowerSource.DataObjects.ResetEepromValues;
import com.meldevo.m11.components.PowerSource.DataObjects.RuntimeCalibration;
import com.meldevo.m11.components.PowerSource.DataObjects.RuntimeCalibrationDate;
import com.meldevo.m11.components.PowerSource.DataObjects.RuntimeCalibrationResult;
import com.meldevo.m11.components.PowerSource.DataObjects.RuntimeRemaining;
import com.meldevo.m11.components.PowerSource.DataObjects.SelfTestStatus;
import com.meldevo.m11.components.PowerSource.DataObjects.SelftestDiagnosticSchedule;
import com.meldevo.m11.components.PowerSource.DataObjects.SelftestResult;
import com.meldevo.m11.components.PowerSource.DataObjects.Sensitivity;
import com.meldevo.m11.components.PowerSource.DataObjects.SerialNumber;
import com.meldevo.m11.components.PowerSource.DataObjects.ShareUpsMode;
import com.meldevo.m11.components.PowerSource.DataObjects.ShutdownDelay;
import com.meldevo.m11.components.PowerSource.DataObjects.ShutdownUPSOnBattery;
import com.meldevo.m11.components.PowerSource.DataObjects.SimpleMode;
import com.meldevo.m11.components.PowerSource.DataObjects.SimpleSignalingCommunicator;
import com.meldevo.m11.components.PowerSource.DataObjects.SimpleSignalingDeviceState;
import com.meldevo.m11.components.PowerSource.DataObjects.SimpleTimeOnBattery;
import com.meldevo.m11.components.PowerSource.DataObjects.SimpleTurnOff;
import com.meldevo.m11.components.PowerSource.DataObjects.SiteWiringFault;
import com.meldevo.m11.components.PowerSource.DataObjects.SleepTime;
import com.meldevo.m11.components.PowerSource.DataObjects.SmartMode;
import com.meldevo.m11.components.PowerSource.DataObjects.StateRegister;
import com.meldevo.m11.components.PowerSource.DataObjects.StatusRegister;
import com.meldevo.m11.components.PowerSource.DataObjects.TempProbe1State;
import com.meldevo.m11.components.PowerSource.DataObjects.TempProbe2State;
import com.meldevo.m11.components.PowerSource.DataObjects.TimeOnBattery;
import com.meldevo.m11.components.PowerSource.DataObjects.TimeOnBatteryThreshold;
import com.meldevo.m11.components.PowerSource.DataObjects.TripRegister;
import com.meldevo.m11.components.PowerSource.DataObjects.TurnOff;
import com.meldevo.m11.components.PowerSource.DataObjects.TurnOnDelay;
import com.meldevo.m11.components.PowerSource.DataObjects.UPSInternalFault;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is responsible for creating the UPS relative dataobjects at instantiation.
 *
 * The classes which are available to communicate with the UPS are determined at runtime
 * based upon the Model and Firmware Revision of the UPS.  For the instantiated UPS specific
 * concrete classes, they will be added to the DataObjectManager after creation.
 *
 * @see  DataObjectManager
 */
public class DataObjectCreator implements IDataObjectCreator {
	//Helper Components
	private IStateMonitor theStateMonitor;
	/**
	 * Receives every batch of created objects through addDataObjects; many objects are also handed
	 * this manager when they are constructed.
	 */
	private DataObjectManager theDataObjectManager;
	/**
	 * Translator given to the objects that query the device; deviceTranslatorSwitch replaces it,
	 * which affects only objects built after the switch.
	 */
	private IDeviceTranslator theDeviceTranslator;
	private IConfiguration theConfiguration;
	//Persistent Data Objects
	private CommStateDataObject theCommStateDataObject;
	private CommType theCommType;
	private ComPort theComPort;
	private ShareUpsMode theShareUpsMode;
	private ComPortState theComPortState;
	private ProtocolType theProtocolType;
	private ContactPerson theContactPerson;
	private ContactLocation theContactLocation;
	private Notes theNotes;
	private ConnectedDevices theConnectedDevices;
	private EnvironmentCommStatus theEnvironmentCommStatus;
	/**
	 * Null until createUPSDataObjects runs with a mask holding a UPS type bit, or until
	 * deviceTranslatorSwitch builds a new one.
	 */
	private EepromParams theParams; //store to later update/refresh data from UPS
	//Feature mask bits for UPS types and accessories.
	private static final int kMatrix					= 0x02;
	/**
	 * Each UPS type constant is a distinct single bit, and getUPSFeaturesMask sets at most one of
	 * them, so the OR lists in the creator methods select objects by that one bit.
	 */
	private static final int kBackUPSPro				= 0x04;
	private static final int kPowerStack				= 0x08;
	private static final int kSmartUPS3G				= 0x10;
	private static final int kSmartUPS35G				= 0x20;
	private static final int kSmartUPS420620			= 0x40;
	/**
	 * Set next to a type bit by isXL; among the creator methods, only the
	 * NumberOfBatteryPacksConfigurable condition tests it.
	 */
	private static final int kSmartUPSXL				= 0x80;
	private static final int kSmartUPSOL				= 0x200;
	private static final int kSmartUPS36G				= 0x100;
	private static final int kStallion					= 0x400;
	/**
	 * Added by getUPSFeaturesMask after the type bit; no creator method tests it, and it lies
	 * outside kAllUPSs, so on its own it produces no UPS objects.
	 */
	private static final int kExtendedSleep				= 0x800;
	private static final int kSmartUPSOLRev2			= 0x1000;
	private static final int kSmartUPSOLRev3			= 0x10000;
	private static final int kSmartUPS4G				= 0x2000;
	private static final int kSmartUPSFox				= 0x4000;
	private static final int kSmartUPSCougar			= 0x8000;
	/**
	 * 0x1F7FE ORs bits 0x2 through 0x400 and 0x1000 through 0x10000, which is every UPS type bit
	 * plus kSmartUPSXL. It leaves out kEnvCard (0x1) and kExtendedSleep (0x800), so a mask holding
	 * only kExtendedSleep fails every kAllUPSs test.
	 */
	private static final int kAllUPSs					= 0x1F7FE;
	/**
	 * Used only in the accessory mask, and outside kAllUPSs, so it never satisfies a UPS check.
	 */
	private static final int kEnvCard                   = 0x01;
	
	/**
	 * Creates a new DataObjectCreator.
	 * @param theConfiguration IConfiguration for LC, NVC.
	 * @param theStateMonitor IStateMonitor.
	 * @param theDataObjectManager DataObjectManager.
	 * @param theDeviceTranslator IDeviceTranslator.
	 */
	public DataObjectCreator(IStateMonitor theStateMonitor,
			DataObjectManager theDataObjectManager,
			IDeviceTranslator theDeviceTranslator,
			IConfiguration theConfiguration){
		// The fields are assigned first because the persistent objects below are built from them.
		this.theStateMonitor = theStateMonitor;
		this.theDataObjectManager = theDataObjectManager;
		this.theDeviceTranslator = theDeviceTranslator;
		this.theConfiguration = theConfiguration;
// InstallPersistentDataObjects Subsystem.
	theCommStateDataObject = new CommStateDataObject(this.theConfiguration, this.theStateMonitor, this.theDataObjectManager);
	// The persistent objects are created once per creator, so every call of
	// installPersistentDataObjects hands the manager these same instances.
	theCommType = new CommType(this.theConfiguration, this.theStateMonitor, this.theDataObjectManager);
	theComPort = new ComPort(this.theConfiguration, this.theStateMonitor);
	theShareUpsMode = new ShareUpsMode(this.theConfiguration, this.theStateMonitor);
	theComPortState = new ComPortState(this.theDataObjectManager);
	theProtocolType = new ProtocolType(this.theConfiguration, this.theStateMonitor, this.theDataObjectManager);
	theContactPerson = new ContactPerson(this.theConfiguration, this.theStateMonitor);
	theContactLocation = new ContactLocation(this.theConfiguration, this.theStateMonitor);
	theNotes = new Notes(this.theConfiguration, this.theStateMonitor);
	theConnectedDevices = new ConnectedDevices(this.theConfiguration, this.theStateMonitor);
	theEnvironmentCommStatus = new EnvironmentCommStatus(this.theDataObjectManager);
  	}
	
	/**
	 * This method instantiates and adds to the DataObjectManager, the concrete
	 * dataobjects persistent during UPS detection and to all subsystems.
	 */
	@Override
	public void installPersistentDataObjects(){
		// Registers the eleven objects built in the constructor in one addDataObjects call;
		// nothing here depends on a model or firmware revision, so it needs no prior call to
		// createUPSDataObjects.
		Vector theAddVector = new Vector();
		theAddVector.addElement(theCommStateDataObject);
		theAddVector.addElement(theCommType);
		theAddVector.addElement(theComPort);
		theAddVector.addElement(theShareUpsMode);
		theAddVector.addElement(theComPortState);
		theAddVector.addElement(theProtocolType);
		theAddVector.addElement(theContactPerson);
		theAddVector.addElement(theContactLocation);
		theAddVector.addElement(theNotes);
		theAddVector.addElement(theConnectedDevices);
		theAddVector.addElement(theEnvironmentCommStatus);
		theDataObjectManager.addDataObjects(theAddVector);
	}
	
	/**
	 * This method instantiates and adds to the DataObjectManager, the concrete
	 * dataobjects specific to the UPS instantiated.
	 * @param theModel String Model.
	 * @param theFirmwareRevision String Firmware Revision.
	 * @return boolean whether objects successfully created.
	 */
	@Override
	public boolean createUPSDataObjects(String theModel, String theFirmwareRevision){
		// Stays false unless both the allowed values and the compatibility checks pass. Any
		// exception thrown while building the mask or the objects, such as a non-numeric integer
		// part in the revision reaching new Integer, is caught below and also leaves it false.
		boolean returnValue = false;
		try{
		// Example: a model whose second character is 'W' with revision "651.12.K" takes the
		// Smart-UPS branch, and isInRange puts 651 in 650..699, so the mask gets kSmartUPS4G
		// (0x2000). Since 651 is below 680, isXL adds nothing, and "12" is not a listed OEM field,
		// so the mask stays 0x2000.
		int theUPSFeaturesMask = getUPSFeaturesMask(theModel, theFirmwareRevision);
		if (OEMDebug.OEM)
			OEMDebug.log(theUPSFeaturesMask + ":" + theModel + ":" + theFirmwareRevision);
		// A zero mask means that neither model test nor the OEM sleep check matched, so nothing is
		// created and false is returned.
		if (theUPSFeaturesMask != 0){
			//All object creation is managed by a mask.
			Vector theAddVector = new Vector();
			// These first four helpers fill the shared Vector before anything is checked against
			// the device; they only add to theAddVector, so if the check below fails none of their
			// objects reach the manager.
			createUPS_ConfigurationDataObjects(theUPSFeaturesMask, theAddVector);
			createUPS_ControlDataObjects(theUPSFeaturesMask, theAddVector);
			createUPS_StateDataObjects(theUPSFeaturesMask, theAddVector);
			// Kept in a field so queryAvailableString can re-read the allowed values later; it
			// stays null when the mask has no UPS bit.
			theParams = createUPS_EEPROMStaticDataObjects(theUPSFeaturesMask, theAddVector);
			// Reads the allowed-values string from the device through the EepromParams just built;
			// it is null when theParams is null or when the read throws.
			String theAllowedValues = getAllowedValues(theUPSFeaturesMask, theParams);
			// Taken from the third dot-separated field of the revision, or from the model when no
			// revision is given. A blank ' ' means a revision was given without a usable third
			// field, for example "651.12", which has two fields.
			char theCompatibility = getCompatibility(theModel, theFirmwareRevision);
			if (theAllowedValues != null && theCompatibility != ' '){
				if (OEMDebug.OEM)
					OEMDebug.log("theAllowedValues " + theAllowedValues.length());
				// The select objects receive both gate values, so they can be built only after
				// both are known.
				createUPS_EEPROMSelectDataObjects(theUPSFeaturesMask, theAddVector, theAllowedValues, theCompatibility);
				createUPS_EEPROMEditDataObjects(theUPSFeaturesMask, theAddVector);
				createUPS_DeviceInquiryDataObjects(theUPSFeaturesMask, theAddVector);
				// Objects from all seven helpers go to the manager in a single call, and only
				// after the gate above has passed.
				if (!theAddVector.isEmpty()){
					theDataObjectManager.addDataObjects(theAddVector);
				}
				// Success here means the gate passed, not that any particular object was created.
				returnValue = true;
			}
			else{
				if (OEMDebug.OEM)
					OEMDebug.log("theAllowedValues or compatiblility null");
			}
		}
		}
		catch(Exception e){
			if (OEMDebug.OEM)
				OEMDebug.log(e.toString());
		}
		if (OEMDebug.OEM)
			OEMDebug.log("createUPSDataObjects " + returnValue);
		return returnValue;
	}
	
	/**
	 * This method instantiates and adds to the DataObjectManager, the concrete
	 * dataobjects specific to the Accessories instantiated.
	 *
	 * @param theModel String Model.
	 */
	@Override
	public void createAccDataObjects(String theModel){
	// Accessory objects are created only for models that pass isSupportedAccessory and isEnvCard,
	// and every accessory helper tests only kEnvCard.
	if (OEMDebug.OEM)
		OEMDebug.log(theModel);
		// Example: a model whose first character is '4', whose second character is 'J' or later
		// and whose third character is 'x' gives kEnvCard (1); any other model gives 0, and
		// nothing is added.
		int theAccFeaturesMask = getAccessoryFeaturesMask(theModel);
		if (theAccFeaturesMask != 0){
			//All non-persistent object creation is managed by a mask.
			Vector theAddVector = new Vector();
			createAcc_ConfigurationDataObjects(theAccFeaturesMask, theAddVector);
			createAcc_StateDataObjects(theAccFeaturesMask, theAddVector);
			createAcc_EEPROMStaticDataObjects(theAccFeaturesMask, theAddVector);
			createAcc_DeviceInquiryDataObjects(theAccFeaturesMask, theAddVector);
			if (!theAddVector.isEmpty()){
				theDataObjectManager.addDataObjects(theAddVector);
			}
		}
	}

	/**
	 * This method instantiates and adds to the DataObjectManager, the concrete
	 * dataobjects specific for a UPS in simple signaling mode.
	 */
	@Override
	public void createSimpleSignalingDataObjects(){
		if (OEMDebug.OEM)
			OEMDebug.log("simple signaling");
		// Built with no mask and no device query. A separate TimeOnBatteryThreshold instance is
		// also created by createUPS_ConfigurationDataObjects, so each path makes its own.
		Vector theAddVector = new Vector();
		theAddVector.addElement(new TimeOnBatteryThreshold(theConfiguration, theStateMonitor));
		theAddVector.addElement(new SimpleSignalingCommunicator(theStateMonitor, theDeviceTranslator));
		theAddVector.addElement(new SimpleSignalingDeviceState(theDataObjectManager));
		theAddVector.addElement(new SimpleTurnOff(theStateMonitor, theDeviceTranslator, theDataObjectManager));
		theAddVector.addElement(new SimpleTimeOnBattery(theDataObjectManager, theStateMonitor));
		if (!theAddVector.isEmpty()){
			theDataObjectManager.addDataObjects(theAddVector);
		}
	}

	/**
	 * This method queries the mids in the selection mask to see which is available.
	 * @return String allowed values
	 */
	@Override
	public String queryAvailableString(){
		if (OEMDebug.OEM)
			OEMDebug.log("querryAvailableString");
		// Returns null when theParams has not been built yet, because the dereference inside the
		// try throws and is caught just like a failed device read.
		String returnString = null;
		try{
			// updateData runs first, then getData reads index 0 under the kOid of the device-side
			// EepromParams class, the same read that getAllowedValues performs during creation.
			theParams.updateData();
			returnString = (String)theParams.getData(com.meldevo.m11.ds.powersource.device.EepromParams.kOid, 0).getValue();
		}
		catch(Exception e){
			if (OEMDebug.OEM)
				OEMDebug.log(e);
		}
		return returnString;
	}


	/**
	 * All sixteen objects take the configuration and the state monitor and share one kEnvCard
	 * test, so an accessory mask without that bit adds nothing.
	 */
	private void createAcc_ConfigurationDataObjects(int theAccFeaturesMask, Vector theAddVector){
		if ((theAccFeaturesMask & kEnvCard) != 0){
			theAddVector.addElement(new HiTempThresholdProbe1(theConfiguration, theStateMonitor));
			theAddVector.addElement(new HiTempThresholdProbe2(theConfiguration, theStateMonitor));
			theAddVector.addElement(new LowTempThresholdProbe1(theConfiguration, theStateMonitor));
			theAddVector.addElement(new LowTempThresholdProbe2(theConfiguration, theStateMonitor));
			theAddVector.addElement(new HiHumidityThresholdProbe1(theConfiguration, theStateMonitor));
			theAddVector.addElement(new HiHumidityThresholdProbe2(theConfiguration, theStateMonitor));
			theAddVector.addElement(new LowHumidityThresholdProbe1(theConfiguration, theStateMonitor));
			theAddVector.addElement(new LowHumidityThresholdProbe2(theConfiguration, theStateMonitor));
			theAddVector.addElement(new ContactName1(theConfiguration, theStateMonitor));
			theAddVector.addElement(new ContactName2(theConfiguration, theStateMonitor));
			theAddVector.addElement(new ContactName3(theConfiguration, theStateMonitor));
			theAddVector.addElement(new ContactName4(theConfiguration, theStateMonitor));
			theAddVector.addElement(new ContactViolationEnable1(theConfiguration, theStateMonitor));
			theAddVector.addElement(new ContactViolationEnable2(theConfiguration, theStateMonitor));
			theAddVector.addElement(new ContactViolationEnable3(theConfiguration, theStateMonitor));
			theAddVector.addElement(new ContactViolationEnable4(theConfiguration, theStateMonitor));
		}
	}

	/**
	 * Uses the same kEnvCard gate; five of the six objects take the manager, and the status
	 * handler takes only the state monitor.
	 */
	private void createAcc_StateDataObjects(int theAccFeaturesMask, Vector theAddVector){
		if ((theAccFeaturesMask & kEnvCard) != 0){
			theAddVector.addElement(new ContactFaults(theDataObjectManager));
			theAddVector.addElement(new HumidityProbe1State(theDataObjectManager));
			theAddVector.addElement(new HumidityProbe2State(theDataObjectManager));
			theAddVector.addElement(new TempProbe1State(theDataObjectManager));
			theAddVector.addElement(new TempProbe2State(theDataObjectManager));
			theAddVector.addElement(new EnvironmentStatusHandler(theStateMonitor));
		}
	}

	private void createAcc_EEPROMStaticDataObjects(int theAccFeaturesMask, Vector theAddVector){
		if ((theAccFeaturesMask & kEnvCard) != 0){
			theAddVector.addElement(new EnvironmentFirmwareRevision(theStateMonitor, theDeviceTranslator));
		}
	}

	/**
	 * The inquiry objects take the translator, so they use whichever translator is current when
	 * createAccDataObjects runs.
	 */
	private void createAcc_DeviceInquiryDataObjects(int theAccFeaturesMask, Vector theAddVector){
		if ((theAccFeaturesMask & kEnvCard) != 0){
			theAddVector.addElement(new EnvironmentTemp(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new EnvironmentHumidity(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new ContactPositions(theStateMonitor, theDeviceTranslator));
		}
	}

	/**
	 * Example: a kMatrix mask gets the five kAllUPSs objects, HiTransferVoltage, the three
	 * Matrix-only objects and AlarmDelay, ten in all, but not LowTransferVoltage,
	 * MinimumReturnCapacity or OutputVoltageSelection.
	 */
	private void createUPS_EEPROMSelectDataObjects(int theUPSFeaturesMask, Vector theAddVector, String theAllowedValues, char theCompatibility){
		if ((theUPSFeaturesMask & kAllUPSs) != 0){
			theAddVector.addElement(new Sensitivity(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
			theAddVector.addElement(new TurnOnDelay(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
			theAddVector.addElement(new ShutdownDelay(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
			theAddVector.addElement(new SelftestDiagnosticSchedule(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
			theAddVector.addElement(new LowBatteryRuntime(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
		}
		if ((theUPSFeaturesMask & (kMatrix | kBackUPSPro | kPowerStack | kSmartUPS3G | kSmartUPS35G | kSmartUPS420620 | kSmartUPS36G | kStallion | kSmartUPS4G | kSmartUPSFox)) != 0){
			theAddVector.addElement(new HiTransferVoltage(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
		}
		if ((theUPSFeaturesMask & (kBackUPSPro | kPowerStack | kSmartUPS3G | kSmartUPS35G | kSmartUPS420620 | kSmartUPS36G | kStallion | kSmartUPS4G | kSmartUPSFox)) != 0){
			theAddVector.addElement(new LowTransferVoltage(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
		}
		if ((theUPSFeaturesMask & (kBackUPSPro | kPowerStack | kSmartUPS3G | kSmartUPS35G | kSmartUPS420620 | kSmartUPS36G | kSmartUPSOL | kStallion | kSmartUPSOLRev2 | kSmartUPS4G | kSmartUPSFox | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new MinimumReturnCapacity(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
			theAddVector.addElement(new OutputVoltageSelection(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
		}
		if ((theUPSFeaturesMask & kMatrix) != 0){
			theAddVector.addElement(new OutputVoltageReporting(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
			theAddVector.addElement(new OutputVoltageOneValue(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
			theAddVector.addElement(new LowTransferOneValue(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
		}
		// Keyed on kSmartUPSXL, the bit that isXL sets, rather than on a type bit; unlike its
		// neighbours, this object takes no allowed values or compatibility.
		if ((theUPSFeaturesMask & (kSmartUPSXL | kSmartUPSOL | kSmartUPSOLRev2 | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new NumberOfBatteryPacksConfigurable(theStateMonitor, theDeviceTranslator));
		}
		if ((theUPSFeaturesMask & (kMatrix | kBackUPSPro | kPowerStack | kSmartUPS3G | kSmartUPS35G | kSmartUPS420620 | kSmartUPSOL | kSmartUPSOLRev2 | kSmartUPSFox | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new AlarmDelay(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
		}
		// These four type bits get RedwolfAudibleAlarm, and the ten bits in the list above get
		// AlarmDelay; the two lists share no bit, so each type bit receives exactly one of the two
		// alarm objects.
		if ((theUPSFeaturesMask & (kSmartUPS36G | kStallion | kSmartUPS4G | kSmartUPSCougar)) != 0){
			theAddVector.addElement(new RedwolfAudibleAlarm(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
		}
		// OutputVoltageReporting is also added above for kMatrix; because only one type bit is
		// ever set, at most one of the two blocks adds it.
		if ((theUPSFeaturesMask & (kSmartUPSOL | kSmartUPSOLRev2 | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new OutputVoltageReporting(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
			theAddVector.addElement(new BypassOutputFrequency(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
			theAddVector.addElement(new BypassLowTransferPoint(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
			theAddVector.addElement(new BypassHiTransferPoint(theStateMonitor, theDeviceTranslator, theAllowedValues, theCompatibility));
		}
	}

	/**
	 * Both edit objects come with any UPS type bit and, unlike the select objects, take no allowed
	 * values.
	 */
	private void createUPS_EEPROMEditDataObjects(int theUPSFeaturesMask, Vector theAddVector){
		if ((theUPSFeaturesMask & kAllUPSs) != 0){
			theAddVector.addElement(new LastBatteryReplacementDate(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new DeviceName(theStateMonitor, theDeviceTranslator));
		}
	}

	/**
	 * These objects take the configuration and the state monitor but not the translator.
	 */
	private void createUPS_ConfigurationDataObjects(int theUPSFeaturesMask, Vector theAddVector){
		if ((theUPSFeaturesMask & kAllUPSs) != 0){
			theAddVector.addElement(new RuntimeCalibrationResult(theConfiguration, theStateMonitor));
			theAddVector.addElement(new SleepTime(theConfiguration, theStateMonitor));
			theAddVector.addElement(new LastSelftestDate(theConfiguration, theStateMonitor));
			theAddVector.addElement(new RuntimeCalibrationDate(theConfiguration, theStateMonitor));
			theAddVector.addElement(new OutputLoadThreshold(theConfiguration, theStateMonitor));
			theAddVector.addElement(new LowRuntimeThreshold(theConfiguration, theStateMonitor));
			theAddVector.addElement(new TimeOnBatteryThreshold(theConfiguration, theStateMonitor));
		}
		// The same ten-bit set gates InternalBatteryTemp and InternalTemp in the other helpers, so
		// a UPS that gets these thresholds also gets those readings; changing one list without the
		// others breaks that pairing.
		if ((theUPSFeaturesMask & (kMatrix | kSmartUPS3G | kSmartUPS35G | kSmartUPS36G | kSmartUPSOL | kStallion | kSmartUPSOLRev2 | kSmartUPS4G | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new HiInternalTempThreshold(theConfiguration, theStateMonitor));
			theAddVector.addElement(new InternalTempWarningThreshold(theConfiguration, theStateMonitor));
		}
		// Added whenever this method runs, with no mask test. createUPSDataObjects calls it only
		// for a non-zero mask, so even a mask holding just kExtendedSleep puts this object in the
		// Vector, and the Vector is then discarded when the gate fails.
		theAddVector.addElement(new OutletGroupsConfigured());
	}

	/**
	 * Every control object holds the translator; PutToSleep, RuntimeCalibration and
	 * PerformSelftest also take the manager.
	 */
	private void createUPS_ControlDataObjects(int theUPSFeaturesMask, Vector theAddVector){
		if ((theUPSFeaturesMask & kAllUPSs) != 0){
			theAddVector.addElement(new SmartMode(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new SimpleMode(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new TurnOff(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new PutToSleep(theStateMonitor, theDeviceTranslator, theDataObjectManager));
			theAddVector.addElement(new LightsTest(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new ResetEEPROM(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new RuntimeCalibration(theStateMonitor, theDeviceTranslator, theDataObjectManager));
			theAddVector.addElement(new PerformSelftest(theStateMonitor, theDeviceTranslator, theDataObjectManager));
			theAddVector.addElement(new ShutdownUPSOnBattery(theStateMonitor, theDeviceTranslator));
		}
		// Uses the same five-bit set as the relay and inverter state objects and the battery pack
		// counts in the other helpers.
		if ((theUPSFeaturesMask & (kMatrix | kSmartUPSOL | kSmartUPSOLRev2 | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new BypassMode(theStateMonitor, theDeviceTranslator, theDataObjectManager));
		}
	}

	/**
	 * Returns the EepromParams it creates without adding it to theAddVector, so it is not
	 * registered with the manager; the caller keeps it in theParams. Returns null when no UPS type
	 * bit is set.
	 */
	private EepromParams createUPS_EEPROMStaticDataObjects(int theUPSFeaturesMask, Vector theAddVector){
		EepromParams theParams = null;
		if ((theUPSFeaturesMask & kAllUPSs) != 0){
			theAddVector.addElement(new Model(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new DecimalFirmwareRevision(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new LegacyFirmwareRevision(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new ManufactureDate(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new SerialNumber(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new Copyright(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new ExtendedSleep(theStateMonitor, theDataObjectManager));
			theParams = new EepromParams(theStateMonitor, theDeviceTranslator);
		}
		return theParams;
	}

	/**
	 * The seventeen base inquiry objects come with any type bit; the blocks below add readings
	 * only for the listed type bits.
	 */
	private void createUPS_DeviceInquiryDataObjects(int theUPSFeaturesMask, Vector theAddVector){
		if ((theUPSFeaturesMask & kAllUPSs) != 0){
			theAddVector.addElement(new GoodLineQuality(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new StatusRegister(theStateMonitor, theDeviceTranslator, theDataObjectManager));
			theAddVector.addElement(new HighEfficiency(theStateMonitor, theDeviceTranslator, theDataObjectManager));
			theAddVector.addElement(new BatteryCapacity(theStateMonitor, theDeviceTranslator, theDataObjectManager));
			theAddVector.addElement(new RuntimeRemaining(theStateMonitor, theDeviceTranslator, theDataObjectManager));
			theAddVector.addElement(new InputLineVoltage(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new MaximumLineVoltage(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new MinimumLineVoltage(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new InputLineFailCause(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new OutputVoltage(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new OutputFrequency(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new OutputLoad(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new SelftestResult(theStateMonitor, theDeviceTranslator, theConfiguration));
			theAddVector.addElement(new BatteryVoltage(theStateMonitor, theDeviceTranslator, theDataObjectManager));
			theAddVector.addElement(new FaultCondition(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new TripRegister(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new PowerSouceName());
		}
		if ((theUPSFeaturesMask & (kMatrix | kSmartUPS3G | kSmartUPS35G | kSmartUPS36G | kSmartUPSOL | kStallion | kSmartUPSOLRev2 | kSmartUPS4G | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new InternalBatteryTemp(theStateMonitor, theDeviceTranslator, theDataObjectManager));
		}
		if ((theUPSFeaturesMask & (kMatrix | kSmartUPSOL | kSmartUPSOLRev2 | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new NumberOfBatteryPacks(theStateMonitor, theDeviceTranslator));
			theAddVector.addElement(new NumberOfBadBatteryPacks(theStateMonitor, theDeviceTranslator));
		}
		if ((theUPSFeaturesMask & (kMatrix | kSmartUPSOL | kStallion | kSmartUPSOLRev2 | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new StateRegister(theStateMonitor, theDeviceTranslator));
		}
		if ((theUPSFeaturesMask & (kSmartUPS35G | kSmartUPS36G | kSmartUPSOL | kStallion | kSmartUPSOLRev2 | kSmartUPS4G | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new AbnormalConditionRegister(theStateMonitor, theDeviceTranslator));
		}
		// Only these five type bits get load current and apparent power, so kSmartUPSOL (integer
		// part 400..449) goes without them while kSmartUPSOLRev2 (450..474) gets them.
		if ((theUPSFeaturesMask & (kStallion | kSmartUPSOLRev2 | kSmartUPS4G | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new LoadCurrent(theStateMonitor, theDeviceTranslator, theDataObjectManager));
			theAddVector.addElement(new ApparentLoadPower(theStateMonitor, theDeviceTranslator, theDataObjectManager));
		}
	}

	/**
	 * State objects take the manager, and DeviceState and TimeOnBattery also take the state
	 * monitor; the later blocks add flags for narrower sets of type bits.
	 */
	private void createUPS_StateDataObjects(int theUPSFeaturesMask, Vector theAddVector){
		if ((theUPSFeaturesMask & kAllUPSs) != 0){
			theAddVector.addElement(new FirmwareRevision(theDataObjectManager));
			theAddVector.addElement(new DeviceState(theDataObjectManager, theStateMonitor));
			theAddVector.addElement(new CompositeStatus(theDataObjectManager));
			theAddVector.addElement(new TimeOnBattery(theDataObjectManager, theStateMonitor));
			theAddVector.addElement(new SelfTestStatus(theDataObjectManager));
			theAddVector.addElement(new OutputLoadState(theDataObjectManager));
			theAddVector.addElement(new LowRuntimeState(theDataObjectManager));
			theAddVector.addElement(new BatteryChargerState(theDataObjectManager));
		}
		if ((theUPSFeaturesMask & (kMatrix | kSmartUPSOL | kSmartUPSOLRev2 | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new MainRelayState(theDataObjectManager));
			theAddVector.addElement(new BypassRelayState(theDataObjectManager));
			theAddVector.addElement(new InverterFault(theDataObjectManager));
			theAddVector.addElement(new BatteryCount(theDataObjectManager));
			theAddVector.addElement(new BypassPowerSupplyFailure(theDataObjectManager));
		}
		if ((theUPSFeaturesMask & (kMatrix | kSmartUPSOL | kStallion | kSmartUPSOLRev2 | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new BypassStatus(theDataObjectManager));
		}
		if ((theUPSFeaturesMask & kMatrix) != 0){
			theAddVector.addElement(new ElectronicsUnitFanStatus(theDataObjectManager));
			theAddVector.addElement(new IsolationUnitFanStatus(theDataObjectManager));
		}
		if ((theUPSFeaturesMask & (kSmartUPS3G | kSmartUPS35G | kSmartUPS36G | kSmartUPSOL | kStallion | kSmartUPSOLRev2 | kSmartUPS4G | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new BatteryDisconnected(theDataObjectManager));
		}
		// This is the BatteryDisconnected list above minus kSmartUPS3G.
		if ((theUPSFeaturesMask & (kSmartUPS35G | kSmartUPS36G | kSmartUPSOL | kStallion | kSmartUPSOLRev2 | kSmartUPS4G | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new SiteWiringFault(theDataObjectManager));
		}
		if ((theUPSFeaturesMask & (kMatrix | kSmartUPS3G | kSmartUPS35G | kSmartUPS36G | kSmartUPSOL | kStallion | kSmartUPSOLRev2 | kSmartUPS4G | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new InternalTemp(theDataObjectManager));
		}
		// ResetEepromValues is built with no arguments, and only for these five type bits.
		if ((theUPSFeaturesMask & (kSmartUPSOL | kStallion | kSmartUPSOLRev2 | kSmartUPSCougar | kSmartUPSOLRev3)) != 0){
			theAddVector.addElement(new ResetEepromValues());
		}
		// Only kStallion (integer part 700..724) gets the AVR relay and internal fault objects.
		if ((theUPSFeaturesMask & kStallion) != 0){
			theAddVector.addElement(new AVRRelayStatus(theDataObjectManager));
			theAddVector.addElement(new UPSInternalFault(theDataObjectManager));
		}
	}

	/**
	 * kEnvCard is the only bit added, so the result is either 0 or 1.
	 */
	private int getAccessoryFeaturesMask(String theModel){
		int	theAccFeaturesMask 		= 0;
			if(isSupportedAccessory(theModel)){
				if(isEnvCard(theModel)){
					theAccFeaturesMask += kEnvCard;
				}
			}
		return theAccFeaturesMask;
	}

	/**
	 * The model needs at least three characters, so null or shorter models are never accessories.
	 */
	private boolean isSupportedAccessory(String theModel){
		boolean returnValue = false;
		if (theModel != null){
			if (theModel.length()>=3){
				//if Model character 0 (0-based) == '4' and Model character 2 == 'x'
				//ie. 4Wx, 4xx, 4Mx, etc.
				if ((theModel.charAt(0) == '4') &&
					(theModel.charAt(2) == 'x'))
					returnValue = true;
			}
		}
		return returnValue;
	}

	private boolean isEnvCard(String theModel){
		boolean returnValue = false;
		if (theModel != null){
			if (theModel.length()>=2){
				// Compared by char value, so any character from 'J' upward qualifies, lowercase
				// letters included, since they sort above the uppercase ones.
				if (theModel.charAt(1)>='J')
					returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Exactly one type branch can run: the Smart-UPS test is tried first, and the Matrix test runs
	 * only when that fails. Each bit is added at most once, so += behaves like a bitwise OR.
	 */
	private int getUPSFeaturesMask(String theModel, String theFirmwareRevision){
		int	theUPSFeaturesMask 		= 0;

		if(isSupportedSmartUPS(theModel)){
			//Check Firmware Rev.
			if(isSU3G(theFirmwareRevision)){
				theUPSFeaturesMask += kSmartUPS3G;
			} else if(isSU36G(theFirmwareRevision)){
				theUPSFeaturesMask += kSmartUPS36G;
			} else if(isSU4G(theFirmwareRevision)){
				theUPSFeaturesMask += kSmartUPS4G;
			} else if(isSUStallion(theFirmwareRevision)){
				theUPSFeaturesMask += kStallion;
			} else if (isBKPro(theFirmwareRevision)){
				theUPSFeaturesMask += kBackUPSPro;
			} else if (isPowerStack(theFirmwareRevision)){
				theUPSFeaturesMask += kPowerStack;
			} else if(isSU420620(theFirmwareRevision)){
				theUPSFeaturesMask += kSmartUPS420620;
			} else if(isSUFox(theFirmwareRevision)){
				theUPSFeaturesMask += kSmartUPSFox;
			} else if(isSU35G(theFirmwareRevision) || isSU35GEmulation(theFirmwareRevision)){ //unknown firmware handled as 35G
				theUPSFeaturesMask += kSmartUPS35G;
			}
		}else if (isSupportedMatrix(theModel, theFirmwareRevision)){ //non supported Matrix models such as 0Bx are not allowed to communicate
			if(isSUOnLine(theFirmwareRevision)){
				theUPSFeaturesMask += kSmartUPSOL;
			} else if(isSUOnLineRev2(theFirmwareRevision)){
				theUPSFeaturesMask += kSmartUPSOLRev2;
			} else if(isSUOnLineRev3(theFirmwareRevision)){
				theUPSFeaturesMask += kSmartUPSOLRev3;
			} else if(isSUCougar(theFirmwareRevision)){
				theUPSFeaturesMask += kSmartUPSCougar;
			} else{
				theUPSFeaturesMask +=  kMatrix;
			}
		}
		// isXL and isSupportedExtendedSleep test the type bit chosen above, so they must run after
		// the type has been selected.
		if(isXL(theUPSFeaturesMask, theFirmwareRevision)){
			theUPSFeaturesMask += kSmartUPSXL;
		}
		if(isSupportedExtendedSleep(theUPSFeaturesMask, theFirmwareRevision)){
			theUPSFeaturesMask += kExtendedSleep;
		}

		if (M11Debug.Development)
			M11Debug.log("UPS Mask: " + theUPSFeaturesMask);

		return theUPSFeaturesMask;
	}

	/**
	 * Each of these helpers is an inclusive range test on the integer part of the revision, done
	 * through isInRange.
	 */
	private boolean isSU3G(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 40, 133);
	}

	private boolean isSU35GEmulation(String theFirmwareRevision){
		// True for any revision that isInRange rejects: an integer part above 199, no '.' at all,
		// or null. A non-numeric integer part still throws from isInRange.
		return !isInRange(theFirmwareRevision, 000, 199);
	}

	private boolean isSU35G(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 134, 199);
	}

	private boolean isSU4G(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 650, 699);
	}

	private boolean isSUStallion(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 700, 724);
	}

	/**
	 * Only the first matching type bit is examined. For kSmartUPS3G, revision "41.5.K" gives 41 %
	 * 10 = 1 and counts as XL, while "42.5.K" gives 2 and does not.
	 */
	private boolean isXL(int theUPSFeaturesMask, String theFirmwareRevision){
		boolean returnValue = false;

		if ((theUPSFeaturesMask & kSmartUPS3G) != 0){
			int theDecimalPos = theFirmwareRevision.indexOf('.');

			if (theDecimalPos != -1){
				Integer thelocalInteger = new Integer(theFirmwareRevision.substring(0, theDecimalPos));
				if (	(thelocalInteger.intValue() % 10) == 1 //last digit of the integer part of the firmware revision 1 or 3 -> XL
					||	(thelocalInteger.intValue() % 10) == 3 ){
					returnValue = true;
				}
			}
		} else if ((theUPSFeaturesMask & kSmartUPS35G) != 0){
			int theDecimalPos = theFirmwareRevision.indexOf('.');

			if (theDecimalPos != -1){
				// For kSmartUPS35G the last digits 1, 3, 6 and 8 count, so 136 gives 6 and is XL
				// while 150 gives 0 and is not; a revision with no '.' returns false here.
				Integer thelocalInteger = new Integer(theFirmwareRevision.substring(0, theDecimalPos));
				if (	(thelocalInteger.intValue() % 10) == 1 //last digit of the integer part of the firmware revision 1, 3, 6 or 8 -> XL
					||	(thelocalInteger.intValue() % 10) == 3
					||	(thelocalInteger.intValue() % 10) == 6
					||	(thelocalInteger.intValue() % 10) == 8 ){
					returnValue = true;
				}
			}
		} else if ((theUPSFeaturesMask & kSmartUPS36G) != 0){
			// kSmartUPS36G revisions are XL only from 630 to 649, the top of the 599..649 range
			// that selected the bit; kSmartUPS4G below uses 680..699 within 650..699.
			returnValue = isInRange(theFirmwareRevision, 630, 649);
		} else if ((theUPSFeaturesMask & kSmartUPSOL) != 0 ){
			// kSmartUPSOL, kSmartUPSOLRev2 and kStallion always count as XL; a type bit not tested
			// in this chain, such as kMatrix or kSmartUPSCougar, leaves the result false.
			returnValue = true;
		} else if ((theUPSFeaturesMask & kSmartUPSOLRev2) != 0 ){
			returnValue = true;
		} else if ((theUPSFeaturesMask & kSmartUPSOLRev2) != 0 ){
			returnValue = true;
		} else if ((theUPSFeaturesMask & kStallion) != 0 ){
			returnValue = true;
		} else if ((theUPSFeaturesMask & kSmartUPS4G) != 0){
			returnValue = isInRange(theFirmwareRevision, 680, 699);
		}
		return returnValue;
	}

	/**
	 * For kSmartUPS3G the second dot field decides, and only when there are at least three fields:
	 * a value of 11 or more enables extended sleep, so "41.12.K" qualifies and "41.9.K" does not.
	 */
	private boolean isSupportedExtendedSleep(int theUPSFeaturesMask, String theFirmwareRevision){
		boolean returnValue = false;

		if ((theUPSFeaturesMask & kSmartUPS3G) != 0){
			StringTokenizer st = new StringTokenizer(theFirmwareRevision, ".");
			if (st.countTokens() >= 3){
				st.nextToken(); //skip the first field
				String theMinorRevision = st.nextToken();
				int theMinorRevNumeric;
				try{
					theMinorRevNumeric = Integer.parseInt(theMinorRevision);
				}
				catch (NumberFormatException e){
					// Falls back to the leading digits, so "11b" gives 11, and a field with no
					// leading digit gives 0.
					theMinorRevNumeric = parseAlphaNumericToNumeric(theMinorRevision);
				}
				if (theMinorRevNumeric >= 11)
					returnValue = true;
			}
		} else if(isSupportedOem(theFirmwareRevision)){
			// Checked for any mask that lacks kSmartUPS3G, including a zero mask, so a listed
			// second field alone can set kExtendedSleep.
			returnValue = true;
		} else if ((theUPSFeaturesMask & kSmartUPS35G) != 0){
			// kSmartUPS35G and kSmartUPS36G get extended sleep whatever the revision is.
			returnValue = true;
		} else if ((theUPSFeaturesMask & kSmartUPS36G) != 0){
			returnValue = true;
		}
		return returnValue;
	}

	private boolean isBKPro(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 10, 16);
	}

	private boolean isPowerStack(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 25, 26);
	}

	private boolean isSU420620(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 21, 22);
	}

	private boolean isSUFox(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 725, 749);
	}

	private boolean isSUOnLine(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 400, 449);
	}

	private boolean isSUOnLineRev2(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 450, 474);
	}

	private boolean isSUOnLineRev3(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 475, 499);
	}

	private boolean isSUCougar(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 800, 809);
	}

	private boolean isSU36G(String theFirmwareRevision){
		return isInRange(theFirmwareRevision, 599, 649);
	}

	/**
	 * Excluding a leading '0' or '5' is what sends those models to isSupportedMatrix, because
	 * getUPSFeaturesMask tries that test only when this one returns false.
	 */
	private boolean isSupportedSmartUPS(String theModel){
		boolean returnValue = false;

		if (theModel != null){
			if (theModel.length()>=3){
				//if Model character 0 (0-based) == '0' ie. 0W,0S,0B, etc.
				//or if Model character 0 (0-based) == '5' ie. 5W,5S,5B, etc.
				//then don't support
				if ((theModel.charAt(0) == '0') || (theModel.charAt(0) == '5'))
					returnValue = false;
				//if Model character 1 (0-based) == 'W' ie. 1W,2W, etc.
				else if (theModel.charAt(1) == 'W')
					returnValue = true;
			}
		}
		return returnValue;
	}

	private boolean isSupportedMatrix(String theModel, String theFirmwareRevision){
		boolean returnValue = false;

		// Example: model "0Yx" with revision "300.1.K" is rejected by the 200..399 exclusion,
		// while the same model with "410.1.K" is accepted and becomes kSmartUPSOL; "0Bx" fails the
		// 'X' test whatever its revision.
		if (theModel != null){
			if (theModel.length()>=2){
				//Only models starting with '0' or '5' followed by a character above 'X' are allowed
				//to communicate.
				if ((theModel.charAt(0) == '0') || (theModel.charAt(0) == '5')){
					if (theModel.charAt(1) > 'X'){
						//Firmware revisions 200-399 are excluded; a missing revision is accepted
						if (theFirmwareRevision != null && !theFirmwareRevision.equals("")){
							if (!isInRange(theFirmwareRevision, 200, 399))
								returnValue = true;
						} else{
							returnValue = true;
						}
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * Returns null unless the mask has a UPS type bit, the EepromParams exists and the read
	 * succeeds; createUPSDataObjects treats null as failure.
	 */
	private String getAllowedValues(int theUPSFeaturesMask, EepromParams theParams){
		String returnString = null;

		if ((theUPSFeaturesMask & kAllUPSs) != 0){
			if (theParams != null){
				try{
				theParams.updateData();
				returnString = (String)theParams.getData(com.meldevo.m11.ds.powersource.device.EepromParams.kOid, 0).getValue();
				}
				catch(Exception e){
					if (OEMDebug.OEM)
						OEMDebug.log(e);
				}
			}
		}
		return returnString;
	}

	/**
	 * Example: "651.12.K" has three fields, so 'K' is returned. A null or empty revision uses the
	 * third model character, or 'D' when the model is null or shorter than three characters.
	 */
	private char getCompatibility(String theModel, String theFirmwareRevision){
		char returnChar = ' ';

		if ((theFirmwareRevision != null) && (!theFirmwareRevision.equals(""))){
			StringTokenizer st = new StringTokenizer(theFirmwareRevision, ".");

			// StringTokenizer skips empty fields, so "651..K" counts two fields, and like any
			// count other than three it yields ' '.
			if (st.countTokens() == 3){
				st.nextToken();
				st.nextToken();
				String theMinorRevision = st.nextToken();
				if (theMinorRevision.length() >= 1 ){
					returnChar = theMinorRevision.charAt(0);
				}
			}
		} else if (theModel != null && theModel.length() >= 3){
			returnChar = theModel.charAt(2);
		} else
			returnChar = 'D';

		return returnChar;
	}

	//Return true if the integer part of the firmware revision (before the first '.') lies within the specified range
	private boolean isInRange(String theFirmwareRevision, int minRangeValueToCheck, int maxRangeValueToCheck){
		// Only the text before the first '.' is parsed, so "651.12.K" is tested as 651. A null
		// revision or one with no '.' is never in range, and a non-numeric integer part makes new
		// Integer throw a NumberFormatException that propagates to the caller.
		boolean returnValue = false;

		if (theFirmwareRevision != null){
			int theDecimalPos = theFirmwareRevision.indexOf('.');

			if (theDecimalPos != -1){
				Integer thelocalInteger = new Integer(theFirmwareRevision.substring(0, theDecimalPos));
				if ((thelocalInteger.intValue() >= minRangeValueToCheck) && (thelocalInteger.intValue() <= maxRangeValueToCheck))
					returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Switches to the given device translator and recreates the EEPROM parameters object.
	 * @param theDeviceTranslator
	 */
	@Override
	public void deviceTranslatorSwitch(IDeviceTranslator theDeviceTranslator){
		if (OEMDebug.OEM)
			OEMDebug.log("deviceTranslatorSwitch");
		// The new translator is stored before EepromParams is rebuilt, so the rebuilt object uses
		// it. Objects already registered were constructed with the previous reference, and this
		// assignment does not change them.
		this.theDeviceTranslator = null;
		this.theDeviceTranslator = theDeviceTranslator;
		theParams = null;
		// The rebuilt object is kept only for queryAvailableString; it is not added to the manager
		// here.
		theParams = new EepromParams(theStateMonitor, this.theDeviceTranslator);
	}

	/**
	 * Only the second of exactly three dot fields is compared, by exact case-sensitive equality
	 * against the listed entries; the first match ends the loop.
	 */
	private boolean isSupportedOem(String theFirmwareRevision){
		boolean returnValue = false;
		String[] theAvailableOems =	{"1X143",
										"2X143",
										"1X134",
										"1X174",
										"1SX172",
										"1X210",
										};

		if (theFirmwareRevision != null){
			StringTokenizer st = new StringTokenizer(theFirmwareRevision, ".");
			if (st.countTokens() == 3){
				st.nextToken();
				String theMinorRevision = st.nextToken();
				for (int counter = 0; counter < theAvailableOems.length; counter++){
					if (theMinorRevision.equals(theAvailableOems[counter])){
						returnValue = true;
						break;
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * Collects digits from the start of the string up to the first non-digit, so "12b4" gives 12.
	 * A null string, an empty digit run, or a digit run too large for an int yields 0, because the
	 * last two throw inside the try and fall through to returnValue.
	 */
	public int parseAlphaNumericToNumeric(String aString){
		int returnValue = 0;
		StringBuffer sb = new StringBuffer();
		if (aString != null){
			int strLen = aString.length();
			for (int i = 0; i < strLen; i++){
				char ch = aString.charAt(i);
				if (Character.isDigit(ch) == false)
					break;
				sb.append(ch);
			}
			try{
				return new Integer(sb.toString()).intValue();
			}
			catch (Exception e){
				//no leading digits: fall through to the default value
			}
		}
		return returnValue;
	}
}
