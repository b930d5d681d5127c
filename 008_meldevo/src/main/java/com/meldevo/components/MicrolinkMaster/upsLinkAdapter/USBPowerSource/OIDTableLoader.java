/*
 * Builds the lookup table that pairs each object id with a USBRecord holding a four-field
 * hexadecimal usage key, a small integer code, and an optional validator and converter. loadTable
 * is the only method: it fills a fresh HashMap keyed by each ObjectId's toString() and returns it,
 * so callers look records up by the text form of an id. Converters that need the device, such as
 * the load power one, are given the IUPSCommunicator passed to loadTable. Other numeric entries
 * get self-contained converters or none. Nothing is cached between calls, so each call creates new
 * records and new validator and converter instances.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSCommunicator;
import com.meldevo.m11.components.USBPowerSource.utils.BitmaskConverter;
import com.meldevo.m11.components.USBPowerSource.utils.DateConverter;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.FWRevValidator;
import com.meldevo.m11.components.USBPowerSource.utils.FloatConverter;
import com.meldevo.m11.components.USBPowerSource.utils.FloatValidator;
import com.meldevo.m11.components.USBPowerSource.utils.HighTransferVoltageVC;
import com.meldevo.m11.components.USBPowerSource.utils.IntegerValidator;
import com.meldevo.m11.components.USBPowerSource.utils.KelvinTempConverter;
import com.meldevo.m11.components.USBPowerSource.utils.LoadPowerConverter;
import com.meldevo.m11.components.USBPowerSource.utils.LowTransferVoltageVC;
import com.meldevo.m11.components.USBPowerSource.utils.OutputVoltageSelectionVC;
import com.meldevo.m11.components.USBPowerSource.utils.SensitivityVC;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.StringValidator;
import com.meldevo.m11.components.USBPowerSource.utils.StringValidatorConverter;
import com.meldevo.m11.components.USBPowerSource.utils.TimeConverter;
import com.meldevo.m11.components.USBPowerSource.utils.ValueValidatorConverter;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.mBPI2IntConverter;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.usb.TestStateConverter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.environment.contacts.ContactPosition1;
import com.meldevo.m11.ds.environment.contacts.ContactPosition2;
import com.meldevo.m11.ds.environment.contacts.ContactPosition3;
import com.meldevo.m11.ds.environment.contacts.ContactPosition4;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.battery.BatteryVoltage;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.battery.LoadCurrent;
import com.meldevo.m11.ds.powersource.battery.LoadPower;
import com.meldevo.m11.ds.powersource.battery.LoadPowerPercent;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.bypass.BypassOutputFrequency;
import com.meldevo.m11.ds.powersource.bypass.InBypassByCommand;
import com.meldevo.m11.ds.powersource.bypass.InternalFaultState;
import com.meldevo.m11.ds.powersource.bypass.LowerBypassLimit;
import com.meldevo.m11.ds.powersource.bypass.PutInBypass;
import com.meldevo.m11.ds.powersource.bypass.ReturnFromBypass;
import com.meldevo.m11.ds.powersource.bypass.UpperBypassLimit;
import com.meldevo.m11.ds.powersource.configuration.AlarmDelay;
import com.meldevo.m11.ds.powersource.configuration.AutomaticBatteryTest;
import com.meldevo.m11.ds.powersource.configuration.DelayBeforeReboot;
import com.meldevo.m11.ds.powersource.configuration.DelayBeforeShutdown;
import com.meldevo.m11.ds.powersource.configuration.DelayBeforeStartup;
import com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime;
import com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection;
import com.meldevo.m11.ds.powersource.configuration.Sensitivity;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.powersource.configuration.TurnOnDelay;
import com.meldevo.m11.ds.powersource.control.LightsTest;
import com.meldevo.m11.ds.powersource.device.AbnormalConditionRegister;
import com.meldevo.m11.ds.powersource.device.DeviceID1;
import com.meldevo.m11.ds.powersource.device.DeviceID2;
import com.meldevo.m11.ds.powersource.diagnostics.TestState;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.ManufactureDate;
import com.meldevo.m11.ds.powersource.identification.Manufacturer;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;
import com.meldevo.m11.ds.powersource.input.InputLineFailCause;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.powersource.output.OutputFrequency;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;
import com.meldevo.m11.ds.powersource.state.ACPresent;
import com.meldevo.m11.ds.powersource.state.BatteryNeedsReplacing;
import com.meldevo.m11.ds.powersource.state.BatteryPresent;
import com.meldevo.m11.ds.powersource.state.Charging;
import com.meldevo.m11.ds.powersource.state.CommunicationsLost;
import com.meldevo.m11.ds.powersource.state.Discharging;
import com.meldevo.m11.ds.powersource.state.LowRuntime;
import com.meldevo.m11.ds.powersource.state.VoltageNotRegulated;
import com.meldevo.m11.ds.powersource.state.usb.Overload;

import java.util.HashMap;

/**
 * Holds only constants and one static factory method, with no instance state.
 */
public class OIDTableLoader
{

	/**
	 * Both constants are null typed as Object; passing them to USBRecord gives an entry no
	 * validator or no converter, and the names make each empty slot easy to spot in the calls
	 * below.
	 */
	private static final Object kNullValidator = null;
	private static final Object kNullConverter = null;

	/**
	 * Each usage key is four colon-separated hexadecimal fields, and the constants are grouped by
	 * their first two fields. The same last two fields recur across groups: 0x84:0x30 ends the
	 * battery, input and output voltage keys, so only the group prefix tells those three apart.
	 */
	private static final String kUsbUsage_BatteryVolt     =  "0x84:0x12:0x84:0x30";
	private static final String kUsbUsage_BatteryTemp     =  "0x84:0x12:0x84:0x36";
	private static final String kUsbUsage_BatteryTest     =  "0x84:0x12:0x84:0x58";
	private static final String kUsbUsage_RemTimeLimit    =  "0x84:0x12:0x85:0x2A";
	private static final String kUsbUsage_BatteryCap      =  "0x84:0x12:0x85:0x66";
	private static final String kUsbUsage_RTimeToEmpty    =  "0x84:0x12:0x85:0x68";
	private static final String kUsbUsage_BatteryDate     =  "0x84:0x12:0x85:0x85";
	private static final String kUsbUsage_RtnBattCap      =  "0x84:0x12:0xFF86:0x19";
	private static final String kUsbUsage_SelfTestSchd    =  "0x84:0x12:0xFF86:0x1A";
	private static final String kUsbUsage_BatteryCnt      =  "0x84:0x12:0xFF86:0x1B";
 
	private static final String kUsbUsage_InVoltage       =  "0x84:0x1A:0x84:0x30";
	private static final String kUsbUsage_InFailCause     =  "0x84:0x1A:0xFF86:0x52";
	private static final String kUsbUsage_Sensitivity     =  "0x84:0x1A:0xFF86:0x61";
	/**
	 * These two end in the same fields as kUsbUsage_LoVoltageXfr and kUsbUsage_HiVoltageXfr below
	 * but sit under 0x84:0x1A. The bypass limit entries use this pair, while the transfer voltage
	 * entries use the 0x1C pair.
	 */
	private static final String kUsbUsage_HighVoltXfer    =  "0x84:0x1A:0x84:0x54";
	private static final String kUsbUsage_LowVoltXfer     =  "0x84:0x1A:0x84:0x53";
 
	private static final String kUsbUsage_OutVoltage      =  "0x84:0x1C:0x84:0x30";
	private static final String kUsbUsage_OutFreq         =  "0x84:0x1C:0x84:0x32";
	private static final String kUsbUsage_OutLoad         =  "0x84:0x1C:0x84:0x35";
	private static final String kUsbUsage_OutVoltCfg      =  "0x84:0x1C:0x84:0x40";
	private static final String kUsbUsage_LoVoltageXfr    =  "0x84:0x1C:0x84:0x53";
	private static final String kUsbUsage_HiVoltageXfr    =  "0x84:0x1C:0x84:0x54";
	private static final String kUsbUsage_DelayB4Rboot    =  "0x84:0x1C:0x84:0x55";
	private static final String kUsbUsage_DelayB4Start    =  "0x84:0x1C:0x84:0x56";
	private static final String kUsbUsage_DelayB4Shut     =  "0x84:0x1C:0x84:0x57";
	private static final String kUsbUsage_ShutoffDelay    =  "0x84:0x1C:0xFF86:0x76";
	private static final String kUsbUsage_TurnOnDelay     =  "0x84:0x1C:0xFF86:0x7E";
 
	private static final String kUsbUsage_LoadCurrent     =  "0x84:0x1C:0x84:0x31";
	private static final String kUsbUsage_LoadPower       =  "0x84:0x1C:0x84:0x33";
	private static final String kUsbUsage_APCAppPower     =  "0x84:0x1C:0xFF86:30";
	private static final String kUsbUsage_APCOutputFreqSel=  "0x84:0x1C:0xFF86:0x83";
	/**
	 * One key serves both PutInBypass and ReturnFromBypass in loadTable, so their records are told
	 * apart only by their map keys.
	 */
	private static final String kUsbUsage_APCBypassCmd    =  "0x84:0x1C:0xFF86:0x84";
 
	private static final String kUsbUsage_UpsName         =  "0x84:0x04:0x84:0x01";
	private static final String kUsbUsage_AlarmControl    =  "0x84:0x04:0x84:0x5A";
	private static final String kUsbUsage_ManName         =  "0x84:0x04:0x84:0xFD";
	private static final String kUsbUsage_Product         =  "0x84:0x04:0x84:0xFE";
	private static final String kUsbUsage_SerialNo        =  "0x84:0x04:0x84:0xFF";
	private static final String kUsbUsage_ManDate         =  "0x84:0x04:0x85:0x85";
	private static final String kUsbUsage_UpsName1        =  "0x84:0x04:0xFF86:0x27";
	private static final String kUsbUsage_UpsName2        =  "0x84:0x04:0xFF86:0x28";
	/**
	 * Used by both FirmwareRevision and DecimalFirmwareRevision.
	 */
	private static final String kUsbUsage_UpsFwRev        =  "0x84:0x04:0xFF86:0x42";
	private static final String kUsbUsage_LightsTest      =  "0x84:0x04:0xFF86:0x72";
	private static final String kUsbUsage_UsbFwRev        =  "0x84:0x04:0xFF86:0x79";
 
	private static final String kUsbUsage_Overload        =  "0x84:0x02:0x84:0x65";
	private static final String kUsbUsage_DevCommLost     =  "0x84:0x02:0x84:0x73";
	private static final String kUsbUsage_RemTimeExp      =  "0x84:0x02:0x85:0x43";
	private static final String kUsbUsage_Charging        =  "0x84:0x02:0x85:0x44";
	private static final String kUsbUsage_Discharging     =  "0x84:0x02:0x85:0x45";
	private static final String kUsbUsage_BattNeedsRep    =  "0x84:0x02:0x85:0x4B";
	private static final String kUsbUsage_ACPresent       =  "0x84:0x02:0x85:0xD0";
	private static final String kUsbUsage_BattPresent     =  "0x84:0x02:0x85:0xD1";
	private static final String kUsbUsage_VoltNotReg      =  "0x84:0x02:0x85:0xDB";
	private static final String kUsbUsage_SWFault         =  "0x84:0x02:0xFF86:0x80";
	private static final String kUsbUsage_UPSBypass       =  "0x84:0x02:0xFF86:0x81";
	private static final String kUsbUsage_UPSInCmdBypass  =  "0x84:0x02:0xFF86:0x82";
 
	private static final String kUsbUsage_EnvFwRev        = "0xFF86:0x06:0xFF86:0x42";
	private static final String kUsbUsage_EnvTemp1        = "0xFF86:0x07:0x84:0x36";
	private static final String kUsbUsage_EnvHum1         = "0xFF86:0x07:0x84:0x37";
	private static final String kUsbUsage_EnvTemp2        = "0xFF86:0x08:0x84:0x36";
	private static final String kUsbUsage_EnvHum2         = "0xFF86:0x08:0x84:0x37";
	/**
	 * All four contact position entries use this one key and differ only in the bitmask each
	 * converter is built with.
	 */
	private static final String kUsbUsage_EnvContact      = "0xFF86:0x09:0x84:0x61";


	/**
	 * Builds and returns a new map from ObjectId text to USBRecord. The communicator is not used
	 * here directly; it is only passed to the constructors of the validator and converter classes
	 * that take it. If two ids ever produced the same text, HashMap.put would keep only the later
	 * record, so each id's toString() must be distinct.
	 */
	public static HashMap<String, USBRecord> loadTable( IUPSCommunicator iusbCommManager )
	{
		HashMap<String, USBRecord> map = new HashMap<String, USBRecord>();

		
		// OID and record are reused for every entry: a record is built from the current OID and
		// put into the map, then both locals are overwritten. The map still ends up holding
		// distinct records.
		ObjectId OID;
		USBRecord record;

		// Every entry follows one pattern: take the id's kOid, build a USBRecord from a usage key,
		// an integer code and the validator and converter slots, then put it under OID.toString().
		// The code takes only the values 0, 1, 2 and 3 across the table.
		OID    =  BatteryVoltage.kOid;
		// Numeric readings without a limit check get only a FloatConverter. Its single argument is
		// what varies: -2 here and for output frequency, -1 for capacity and for input and output
		// voltage.
		record =  new USBRecord( kUsbUsage_BatteryVolt, 1, kNullValidator, new FloatConverter ( -2 ) );
		map.put( OID.toString() , record );

		OID    =  InternalBatteryTemp.kOid; 
		// Battery temperature is both limited, with bounds 0 and 100, and converted by a
		// KelvinTempConverter built with -1. The environment probes below instead use bounds
		// -273.1 and 100 with -2.
		record =  new USBRecord( kUsbUsage_BatteryTemp, 1, new FloatValidator ( 0, 100 ), new KelvinTempConverter ( -1 ) );
		map.put( OID.toString() , record );

		OID    =  TestState.kOid;
		// The test state has no validator, and its converter comes from the usb utilities package.
		record =  new USBRecord( kUsbUsage_BatteryTest, 1, kNullValidator, new TestStateConverter ( ) );
		map.put( OID.toString() , record );

		OID    =  LowBatteryRuntime.kOid;
		// One StringValidatorConverter, built from the communicator, this entry's OID and 180, is
		// put in both the validator and converter slots. TurnOnDelay below uses the same class
		// with 60.
		StringValidatorConverter svc = new StringValidatorConverter ( iusbCommManager, OID, 180 );
		record =  new USBRecord( kUsbUsage_RemTimeLimit, 1, svc, svc );
		map.put( OID.toString() , record );

		OID    =  BatteryCapacity.kOid;
		record =  new USBRecord( kUsbUsage_BatteryCap, 1, kNullValidator,  new FloatConverter ( -1 ) );
		map.put( OID.toString() , record );

		OID    =  RuntimeRemaining.kOid;
		// Remaining runtime is the only entry using TimeConverter, built here with 1 and 0.
		record =  new USBRecord( kUsbUsage_RTimeToEmpty, 1, kNullValidator, new TimeConverter ( 1, 0 ) );
		map.put( OID.toString() , record );

		OID    =  LastBatteryReplacementDate.kOid;
		// DateConverter takes no arguments; ManufactureDate further down gets its own instance of
		// the same class.
		record =  new USBRecord( kUsbUsage_BatteryDate, 1, kNullValidator, new DateConverter () );
		map.put( OID.toString() , record );

		OID    =  AutomaticBatteryTest.kOid;
		// The two arrays are parallel, so the string at each position goes with the integer at the
		// same position: "OFF" with 0, "ON" with 1, "168" with 2 and "336" with 3. An edit to one
		// array needs the matching edit to the other at the same index.
		ValueValidatorConverter vvc = new ValueValidatorConverter (
			new String  [] { "OFF", "ON", "168", "336"},
			new Integer [] {   0,    1,    2,     3  } );
		record =  new USBRecord( kUsbUsage_SelfTestSchd, 1, vvc, vvc );
		map.put( OID.toString() , record );

		OID    =  NumberOfBatteriesConfigurable.kOid;
		// The battery count has an IntegerValidator, built from the communicator and this entry's
		// OID, and no converter, unlike most numeric entries here.
		IntegerValidator iv =  new IntegerValidator( iusbCommManager, OID );
		record =  new USBRecord( kUsbUsage_BatteryCnt, 1, iv,kNullConverter );
		map.put( OID.toString() , record );

		    OID    =  InputLineVoltage.kOid;
		record =  new USBRecord( kUsbUsage_InVoltage, 1, kNullValidator, new FloatConverter ( -1 ) );
		map.put( OID.toString() , record );

		OID    =  InputLineFailCause.kOid;
		// vvc is reassigned to a new object, and the AutomaticBatteryTest record keeps its own
		// instance. The codes stop being consecutive at the end: "S" pairs with 5 but "K" with 10,
		// and nothing pairs with 6 to 9.
		vvc = new ValueValidatorConverter (
			new String  [] { "O", "L", "H", "R", "T", "S", "K" },
 			new Integer [] {  0,   1,   2,   3,   4,   5,  10  } );
		record =  new USBRecord( kUsbUsage_InFailCause, 1, vvc, vvc );
		map.put( OID.toString() , record );

		OID    =  Sensitivity.kOid;
		// Sensitivity and the four limit entries that follow use classes ending in VC. Each is
		// built from the communicator and the entry's OID and fills both slots.
		SensitivityVC svvc = new SensitivityVC ( iusbCommManager, OID );
		record =  new USBRecord( kUsbUsage_Sensitivity, 1, svvc, svvc );
		map.put( OID.toString() , record );

		OID    =  UpperBypassLimit.kOid;
		// UpperBypassLimit uses HighTransferVoltageVC, the class HighTransferVoltage also uses,
		// but with the 0x1A key and its own OID. The two entries therefore hold separate
		// instances.
		HighTransferVoltageVC htvv = new HighTransferVoltageVC ( iusbCommManager, OID );
		record =  new USBRecord( kUsbUsage_HighVoltXfer, 1, htvv, htvv );
		map.put( OID.toString() , record );

		OID    =  LowerBypassLimit.kOid;
		// LowerBypassLimit likewise shares its class with LowTransferVoltage but has the 0x1A key
		// and a separate instance.
		LowTransferVoltageVC ltvv = new LowTransferVoltageVC ( iusbCommManager, OID );
		record =  new USBRecord( kUsbUsage_LowVoltXfer, 1, ltvv, ltvv );
		map.put( OID.toString() , record );

		OID    =  OutputLineVoltage.kOid;
		record =  new USBRecord( kUsbUsage_OutVoltage, 1, kNullValidator,  new FloatConverter ( -1 ) );
		map.put( OID.toString() , record );

		OID    =  OutputFrequency.kOid;
		record =  new USBRecord( kUsbUsage_OutFreq, 1, kNullValidator,  new FloatConverter ( -2 ) );
		map.put( OID.toString() , record );

		OID    =  OutputLineLoad.kOid;
		// Output load is limited by bounds 0 and 200, a wider upper bound than the 100 used for
		// load current and load power percent.
		record =  new USBRecord( kUsbUsage_OutLoad, 1, new FloatValidator( 0, 200 ),  new FloatConverter ( -1 ) );
		map.put( OID.toString() , record );

		OID    =  OutputVoltageSelection.kOid;
		// This entry's id is also passed to the LoadPowerConverter further down, which ties the
		// two table entries together.
		OutputVoltageSelectionVC ovvc = new OutputVoltageSelectionVC( iusbCommManager, OID );
		record =  new USBRecord( kUsbUsage_OutVoltCfg, 1, ovvc, ovvc );
		map.put( OID.toString() , record );
 
		OID    =  LowTransferVoltage.kOid;
		LowTransferVoltageVC lowxfv = new LowTransferVoltageVC( iusbCommManager, OID );
		record =  new USBRecord( kUsbUsage_LoVoltageXfr, 1, lowxfv, lowxfv );
		map.put( OID.toString() , record );

		// Like LowTransferVoltage just above, this entry uses one object as both its validator and
		// its converter.
		OID    =  HighTransferVoltage.kOid;
		HighTransferVoltageVC highxfv = new HighTransferVoltageVC( iusbCommManager, OID );
		record =  new USBRecord( kUsbUsage_HiVoltageXfr, 1, highxfv, highxfv );
		map.put( OID.toString() , record );

		OID    =  DelayBeforeReboot.kOid;
		// The three delay-before entries have no validator or converter; their records carry only
		// the usage key and code 1.
		record =  new USBRecord( kUsbUsage_DelayB4Rboot, 1, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );

		OID    =  DelayBeforeStartup.kOid; 
		record =  new USBRecord( kUsbUsage_DelayB4Start, 1, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );

		OID    =  DelayBeforeShutdown.kOid;
		record =  new USBRecord( kUsbUsage_DelayB4Shut,  1, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  ShutdownDelay.kOid;
		// Shutdown delay is the only entry using mBPI2IntConverter, and it has no validator.
		// TurnOnDelay just below has one through its StringValidatorConverter.
		record =  new USBRecord( kUsbUsage_ShutoffDelay, 1, kNullValidator, new mBPI2IntConverter() );
		map.put( OID.toString() , record );
 
		OID    =  TurnOnDelay.kOid;
		final StringValidatorConverter todvc = new StringValidatorConverter(iusbCommManager, OID, 60);
		record =  new USBRecord( kUsbUsage_TurnOnDelay, 1, todvc, todvc );
		map.put( OID.toString() , record );

		OID    =  LoadCurrent.kOid;
		record =  new USBRecord( kUsbUsage_LoadCurrent, 1, new FloatValidator( 0, 100 ),  new FloatConverter ( -2 ) );
		map.put( OID.toString() , record );

		OID    =  LoadPower.kOid;
		// Load power alone gets a converter built from the communicator plus two other ids,
		// ModelName and OutputVoltageSelection, and both of those are keys in this same table. The
		// value also has bounds 0 and 10000.
		record =  new USBRecord( kUsbUsage_LoadPower, 1, new FloatValidator( 0, 10000 ), new LoadPowerConverter( iusbCommManager, ModelName.kOid, OutputVoltageSelection.kOid ) );
		map.put( OID.toString() , record );

		OID    =  LoadPowerPercent.kOid;
		record =  new USBRecord( kUsbUsage_APCAppPower, 1,new FloatValidator( 0, 100 ), new FloatConverter ( -1 ) );
		map.put( OID.toString() , record );
 
		OID    =  BypassOutputFrequency.kOid;
		// Each of these five strings is exactly five characters, with trailing spaces in "AUTO ",
		// "60/3 " and "50/3 ". By position they pair with 0 to 4, and the padding is part of the
		// stored text.
		vvc = new ValueValidatorConverter(
                        new String [] { "AUTO ", "60/.1", "60/3 ", "50/.1", "50/3 " },
                        new Integer[] {   0,         1,      2,    3,        4   } );
		record =  new USBRecord( kUsbUsage_APCOutputFreqSel, 1, vvc, vvc );
		map.put( OID.toString() , record );

		OID    =  PutInBypass.kOid;
		// PutInBypass and ReturnFromBypass get records with the same usage key, code and empty
		// slots; only the id text separates them.
		record =  new USBRecord( kUsbUsage_APCBypassCmd, 1, kNullValidator, kNullConverter );
		map.put( OID.toString() , record );

		OID    =  ReturnFromBypass.kOid;
		record =  new USBRecord( kUsbUsage_APCBypassCmd, 1, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  DeviceID.kOid;
		// Identification strings use code 0, no converter, and a StringValidator with four
		// arguments. DeviceID and ModelName share 1, 32, 0 and null; serial number and the two
		// short device ids differ.
		record =  new USBRecord( kUsbUsage_UpsName, 0, new StringValidator( 1, 32, 0, null ), kNullConverter );
		map.put( OID.toString() , record );

		OID    =  AlarmDelay.kOid;
		// Alarm delay pairs "N" with 1 and "0" with 2. Because the text "0" pairs with 2, these
		// strings are labels and not numbers read as-is.
		vvc = new ValueValidatorConverter (
                        new String[]  { "N", "0"   },
                        new Integer[] {  1,   2    } );
		record =  new USBRecord( kUsbUsage_AlarmControl, 1, vvc, vvc );
		map.put( OID.toString() , record );
 
		OID    =  Manufacturer.kOid;
		// The manufacturer validator is the only StringValidator given a fixed text instead of
		// null, with 8, 0 and 0 as its numeric arguments.
		record =  new USBRecord( kUsbUsage_ManName, 0, new StringValidator( 8, 0, 0, "American Power Conversion"), kNullConverter );
		map.put( OID.toString() , record );

		OID    =  ModelName.kOid;
		record =  new USBRecord( kUsbUsage_Product, 0, new StringValidator( 1, 32, 0, null ), kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  SerialNumber.kOid;
		// Serial number is the only identification string with a nonzero third argument, 8, after
		// 1 and 16.
		record =  new USBRecord( kUsbUsage_SerialNo, 0, new StringValidator( 1, 16, 8, null ), kNullConverter );
		map.put( OID.toString() , record );

		OID    =  ManufactureDate.kOid;
		record =  new USBRecord( kUsbUsage_ManDate,  1, kNullValidator,  new DateConverter() );
		map.put( OID.toString() , record );

		OID    =  DeviceID1.kOid;
		// DeviceID1 and DeviceID2 have validators built with 1 and 4, narrower than the 1 and 32
		// of DeviceID and ModelName.
		record =  new USBRecord( kUsbUsage_UpsName1, 0, new StringValidator( 1, 4, 0, null ), kNullConverter );
		map.put( OID.toString() , record );
	   
		OID    =  DeviceID2.kOid;
		record =  new USBRecord( kUsbUsage_UpsName2, 0, new StringValidator( 1, 4, 0, null ), kNullConverter );
		map.put( OID.toString() , record );

		OID    =  FirmwareRevision.kOid;
		// FirmwareRevision and DecimalFirmwareRevision get identical records: same key, code 0,
		// and an FWRevValidator built with 3. USBFirmwareRevision below uses 2 instead.
		record =  new USBRecord( kUsbUsage_UpsFwRev, 0, new FWRevValidator( 3 ), kNullConverter );
		map.put( OID.toString() , record );
	   
		OID    =  DecimalFirmwareRevision.kOid;
		record =  new USBRecord( kUsbUsage_UpsFwRev, 0, new FWRevValidator( 3 ), kNullConverter );
		map.put( OID.toString() , record );

		OID    =  LightsTest.kOid;
		// The lights test, like the delay entries, carries only a key and code 1.
		record =  new USBRecord( kUsbUsage_LightsTest,   1, kNullValidator, kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  USBFirmwareRevision.kOid;
		record =  new USBRecord( kUsbUsage_UsbFwRev,  0, new FWRevValidator( 2 ),   kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  Overload.kOid;
		// Each state flag from here through InBypassByCommand uses code 2 with neither validator
		// nor converter, so these records differ only in their usage key.
		record =  new USBRecord( kUsbUsage_Overload,  2, kNullValidator, kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  CommunicationsLost.kOid;
		record =  new USBRecord( kUsbUsage_DevCommLost,        2, kNullValidator,   kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  LowRuntime.kOid;
		record =  new USBRecord( kUsbUsage_RemTimeExp,  2, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  Charging.kOid;
		record =  new USBRecord( kUsbUsage_Charging,   2, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  Discharging.kOid;
		record =  new USBRecord( kUsbUsage_Discharging,   2, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  BatteryNeedsReplacing.kOid;
		record =  new USBRecord( kUsbUsage_BattNeedsRep,  2, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
	   
		OID    =  ACPresent.kOid;
		record =  new USBRecord( kUsbUsage_ACPresent,  2, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
	   
		OID    =  BatteryPresent.kOid;
		record =  new USBRecord( kUsbUsage_BattPresent,   2, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  VoltageNotRegulated.kOid;
		record =  new USBRecord( kUsbUsage_VoltNotReg,   2, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  AbnormalConditionRegister.kOid;
		record =  new USBRecord( kUsbUsage_SWFault,   2, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  InternalFaultState.kOid;
		record =  new USBRecord( kUsbUsage_UPSBypass,    2, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );

		OID    =  InBypassByCommand.kOid;
		record =  new USBRecord( kUsbUsage_UPSInCmdBypass,  2, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );	

		OID    =  EnvironmentFirmwareRevision.kOid;
		// The environment firmware revision is the only code 0 entry without a validator; the
		// other firmware entries each have an FWRevValidator.
		record =  new USBRecord( kUsbUsage_EnvFwRev,   0, kNullValidator,  kNullConverter );
		map.put( OID.toString() , record );
 
		OID    =  TempProbe1.kOid  ;
		// Both temperature probes use bounds -273.1 and 100 and a KelvinTempConverter built with
		// -2. The two probes differ only in the second usage field, 0x07 against 0x08.
		record =  new USBRecord( kUsbUsage_EnvTemp1,  1, new FloatValidator( -273.1f, 100 ),        new KelvinTempConverter ( -2 ) );
		map.put( OID.toString() , record );
 
		OID    =  HumidityProbe1.kOid;
		// Both humidity probes use bounds 0 and 110 and a FloatConverter built with -1.
		record =  new USBRecord( kUsbUsage_EnvHum1,   1, new FloatValidator( 0, 110 ),  new FloatConverter ( -1 ) );
		map.put( OID.toString() , record );
 
		OID    =  TempProbe2.kOid  ;
		record =  new USBRecord( kUsbUsage_EnvTemp2,  1, new FloatValidator( -273.1f, 100 ),        new KelvinTempConverter ( -2 ) );
		map.put( OID.toString() , record );
 
		OID    =  HumidityProbe2.kOid;
		record =  new USBRecord( kUsbUsage_EnvHum2,   1, new FloatValidator( 0, 110 ),  new FloatConverter ( -1 ) );
		map.put( OID.toString() , record );
 
		// The same two array objects are passed to all four BitmaskConverters below. They are
		// parallel, so bit number 2 goes with false and bit number 1 with true.
		Boolean [] alarmEnableBits = { false, true };
		Integer [] bitNumbers      = { 2, 1 };

		OID    =  ContactPosition1.kOid;
		// Contact entries are the only ones with code 3. They differ only in the first
		// BitmaskConverter argument, 1, 2, 4 and 8, each a different single-bit value, for
		// positions 1 to 4.
		record =  new USBRecord( kUsbUsage_EnvContact,      3, kNullValidator,  new BitmaskConverter(1 , bitNumbers, alarmEnableBits) );
		map.put( OID.toString() , record );
 
		OID    =  ContactPosition2.kOid;
		record =  new USBRecord( kUsbUsage_EnvContact,      3, kNullValidator,  new BitmaskConverter(2, bitNumbers, alarmEnableBits) );
		map.put( OID.toString() , record );

		OID    =  ContactPosition3.kOid;
		record =  new USBRecord( kUsbUsage_EnvContact,      3, kNullValidator,  new BitmaskConverter(4, bitNumbers, alarmEnableBits) );
		map.put( OID.toString() , record );

		OID    =  ContactPosition4.kOid;
		record =  new USBRecord( kUsbUsage_EnvContact,      3, kNullValidator,  new BitmaskConverter(8, bitNumbers, alarmEnableBits) );
		map.put( OID.toString() , record );
 
		// Each call returns a newly built HashMap, so changes a caller makes to it stay in that
		// caller's map.
		return( map );
	}

}
