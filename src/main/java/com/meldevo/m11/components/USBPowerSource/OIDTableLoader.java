/*
 * Builds the table that ties each power-source and environment object ID to the USB HID usage path
 * it is read or written through. The single static method, loadTable, creates a fresh HashMap. For
 * each supported OID it constructs a USBRecord from a usage constant declared above, an integer,
 * an optional validator and an optional converter, then stores the record under the OID's string
 * form. The caller's device translator is not used directly; it is only forwarded into the helper
 * objects whose constructors take it. No state is kept between calls.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.utils.BitmaskConverter;
import com.meldevo.m11.components.USBPowerSource.utils.DateConverter;
import com.meldevo.m11.components.USBPowerSource.utils.FWRevValidator;
import com.meldevo.m11.components.USBPowerSource.utils.FloatConverter;
import com.meldevo.m11.components.USBPowerSource.utils.FloatValidator;
import com.meldevo.m11.components.USBPowerSource.utils.HighTransferVoltageVC;
import com.meldevo.m11.components.USBPowerSource.utils.IntegerValidator;
import com.meldevo.m11.components.USBPowerSource.utils.KelvinTempConverter;
import com.meldevo.m11.components.USBPowerSource.utils.LoadPowerConverter;
import com.meldevo.m11.components.USBPowerSource.utils.LowTransferVoltageVC;
import com.meldevo.m11.components.USBPowerSource.utils.OutputVoltageSelectionVC;
import com.meldevo.m11.components.USBPowerSource.utils.SensitivityVC;
import com.meldevo.m11.components.USBPowerSource.utils.StringValidator;
import com.meldevo.m11.components.USBPowerSource.utils.StringValidatorConverter;
import com.meldevo.m11.components.USBPowerSource.utils.TimeConverter;
import com.meldevo.m11.components.USBPowerSource.utils.ValueValidatorConverter;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.usb.TestStateConverter;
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
import com.meldevo.m11.ds.powersource.configuration.MinimumReturnCapacity;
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
 * Has no instance members: every field is a static final constant, and all the work happens in the
 * static loadTable.
 */
public class OIDTableLoader
{
	/**
	 * Typed as Object rather than as a validator type, so one null constant can fill the validator
	 * slot of any USBRecord constructor call; it marks entries built with no validator object.
	 */
	private static final Object kNullValidator = null;
	/**
	 * Used alone, as for the battery-count entry, and together with kNullValidator, as for the
	 * delay, bypass-command and summary-flag entries, which then carry only a usage string and the
	 * integer argument.
	 */
	private static final Object kNullConverter = null;

	// HID Usage definitions for the PowerSource Device Level...
	private static final String kUsbUsage_BatteryVolt		= "0x84:0x12:0x84:0x30";			// Battery Voltage
	/**
	 * Each usage string is four colon-separated hex fields. In the battery, input, output, device
	 * and summary groups, every constant in a group begins with the same first two fields, which
	 * is how the group headings are laid out.
	 */
	private static final String kUsbUsage_BatteryTemp		= "0x84:0x12:0x84:0x36";			// Battery Temp
	private static final String kUsbUsage_BatteryTest		= "0x84:0x12:0x84:0x58";			// Diagnotics::TestState
	private static final String kUsbUsage_RemTimeLimit		= "0x84:0x12:0x85:0x2A";			// Low Battery Runtime
	private static final String kUsbUsage_BatteryCap		= "0x84:0x12:0x85:0x66";			// Battery Capacity
	private static final String kUsbUsage_RTimeToEmpty		= "0x84:0x12:0x85:0x68";			// Runtime to Empty
	private static final String kUsbUsage_BatteryDate		= "0x84:0x12:0x85:0x85";			// Last Battery Replacement Date
	private static final String kUsbUsage_RtnBattCap		= "0x84:0x12:0xFF86:0x19";			// Minimum Return Capacity
	private static final String kUsbUsage_SelfTestSchd		= "0x84:0x12:0xFF86:0x1A";			// Self Test Scheduling
	private static final String kUsbUsage_BatteryCnt		= "0x84:0x12:0xFF86:0x1B";			// # of number of Batteries.

	// HID Usage definitions for the PowerSource (In) Sub-Device Level...
	private static final String kUsbUsage_InVoltage			= "0x84:0x1A:0x84:0x30";			// Input Line Voltage
	private static final String kUsbUsage_InFailCause		= "0x84:0x1A:0xFF86:0x52";			// Input Line Fail Cause
	private static final String kUsbUsage_Sensitivity		= "0x84:0x1A:0xFF86:0x61";			// Bypass Sensitivity
	private static final String kUsbUsage_HighVoltXfer		= "0x84:0x1A:0x84:0x54";			// High Transfert Voltage
	private static final String kUsbUsage_LowVoltXfer		= "0x84:0x1A:0x84:0x53";			// Low Transfer Voltage

	// HID Usage definitions for the PowerSource (Out) Sub-Device Level...
	private static final String kUsbUsage_OutVoltage		= "0x84:0x1C:0x84:0x30";			// Output Line Voltage
	private static final String kUsbUsage_OutFreq			= "0x84:0x1C:0x84:0x32";			// Output Line Frequency
	private static final String kUsbUsage_OutLoad			= "0x84:0x1C:0x84:0x35";			// Output Line Load
	private static final String kUsbUsage_OutVoltCfg		= "0x84:0x1C:0x84:0x40";			// Output Voltage Selection
	/**
	 * Has the same final two fields as kUsbUsage_LowVoltXfer but sits under the output-group
	 * prefix. loadTable ties this one to LowTransferVoltage and the input-group one to
	 * LowerBypassLimit, so the two must stay distinct.
	 */
	private static final String kUsbUsage_LoVoltageXfr		= "0x84:0x1C:0x84:0x53";			// Low Transfer Voltage
	private static final String kUsbUsage_HiVoltageXfr		= "0x84:0x1C:0x84:0x54";			// High Transfer Voltage
	private static final String kUsbUsage_DelayB4Rboot		= "0x84:0x1C:0x84:0x55";			// Delay B4 Reboot
	private static final String kUsbUsage_DelayB4Start		= "0x84:0x1C:0x84:0x56";			// Delay B4 Startup
	private static final String kUsbUsage_DelayB4Shut		= "0x84:0x1C:0x84:0x57";			// Delay B4 Shutdown
	private static final String kUsbUsage_ShutoffDelay		= "0x84:0x1C:0xFF86:0x76";			// (Apc) Shutdown / Shutoff Delay
	private static final String kUsbUsage_TurnOnDelay		= "0x84:0x1C:0xFF86:0x7E";			// (Apc) Turn On Delay
	private static final String kUsbUsage_LoadCurrent		= "0x84:0x1C:0x84:0x31";			// Output Load Current
	private static final String kUsbUsage_LoadPower			= "0x84:0x1C:0x84:0x33";			// Output Load Power
	private static final String kUsbUsage_APCAppPower		= "0x84:0x1C:0xFF86:30";			// Apc Power (Percent of Load)
	private static final String kUsbUsage_APCOutputFreqSel	= "0x84:0x1C:0xFF86:0x83";			// APC : Output Frequency
	/**
	 * Shared by the PutInBypass and ReturnFromBypass entries, so both OIDs resolve to this one
	 * usage.
	 */
	private static final String kUsbUsage_APCBypassCmd		= "0x84:0x1C:0xFF86:0x84";			// APC : Bypass Command.

	// HID Usage definitions for the APC Device level...
	private static final String kUsbUsage_UpsName			= "0x84:0x04:0x84:0x01";			// Device ID.
	private static final String kUsbUsage_AlarmControl		= "0x84:0x04:0x84:0x5A";			// Alarm Delay. (Part of Apc Device Group)
	private static final String kUsbUsage_ManName			= "0x84:0x04:0x84:0xFD";			// Manufacturer Name
	private static final String kUsbUsage_Product			= "0x84:0x04:0x84:0xFE";			// Model Name
	private static final String kUsbUsage_SerialNo			= "0x84:0x04:0x84:0xFF";			// Serial Number
	private static final String kUsbUsage_ManDate			= "0x84:0x04:0x85:0x85";			// Date of Manufacture of device.
	private static final String kUsbUsage_UpsName1			= "0x84:0x04:0xFF86:0x27";			// . Part1 of 2.
	private static final String kUsbUsage_UpsName2			= "0x84:0x04:0xFF86:0x28";			// . Part2 of 2.
	/**
	 * Shared by FirmwareRevision and DecimalFirmwareRevision, whose records are built identically.
	 */
	private static final String kUsbUsage_UpsFwRev			= "0x84:0x04:0xFF86:0x42";			// . FwRev.
	private static final String kUsbUsage_LightsTest		= "0x84:0x04:0xFF86:0x72";			// Do a Lights Test.
	private static final String kUsbUsage_UsbFwRev			= "0x84:0x04:0xFF86:0x79";			// Usb's Firmware Revision #
	
	// HID Usage definitions for the PowerSummary Device Level...
	private static final String kUsbUsage_Overload			= "0x84:0x02:0x84:0x65";			// Overload
	private static final String kUsbUsage_DevCommLost		= "0x84:0x02:0x84:0x73";			// Device Communications Lost
	private static final String kUsbUsage_RemTimeExp		= "0x84:0x02:0x85:0x43";			// Runtime Remaining Expiration.
	private static final String kUsbUsage_Charging			= "0x84:0x02:0x85:0x44";			// Charging
	private static final String kUsbUsage_Discharging		= "0x84:0x02:0x85:0x45";			// Discharging
	private static final String kUsbUsage_BattNeedsRep		= "0x84:0x02:0x85:0x4B";			// Battery Replacement Needed / Should be Changed Now!!!
	private static final String kUsbUsage_ACPresent			= "0x84:0x02:0x85:0xD0";			// AC Present
	private static final String kUsbUsage_BattPresent		= "0x84:0x02:0x85:0xD1";			// Battery Present
	private static final String kUsbUsage_VoltNotReg		= "0x84:0x02:0x85:0xDB";			// Voltage Not Regulated
	private static final String kUsbUsage_SWFault			= "0x84:0x02:0xFF86:0x80";			// (Apc Device): Internal Fault Condition (Current or Voltage)
	private static final String kUsbUsage_UPSBypass			= "0x84:0x02:0xFF86:0x81";			// (Apc Device): Currently in Bypass (Part of Apc Device)
	private static final String kUsbUsage_UPSInCmdBypass	= "0x84:0x02:0xFF86:0x82";			// (Apc Device): In Command Bypass
	
	// HID Usage definitions for Environment...
	private static final String kUsbUsage_EnvFwRev			= "0xFF86:0x06:0xFF86:0x42";		// Firmware Rev of Environmental Probes
	private static final String kUsbUsage_EnvTemp1			= "0xFF86:0x07:0x84:0x36";			// Temperature Probe # 1 Extension.
	private static final String kUsbUsage_EnvHum1			= "0xFF86:0x07:0x84:0x37";			// Humidity Probe #1 Extension.
	private static final String kUsbUsage_EnvTemp2			= "0xFF86:0x08:0x84:0x36";			// Temperature Probe #2 Extension.
	private static final String kUsbUsage_EnvHum2			= "0xFF86:0x08:0x84:0x37";			// Humidity Probe #2 Extension.
	/**
	 * One usage serves all four contact positions; their entries differ only in the bit mask given
	 * to each BitmaskConverter.
	 */
	private static final String kUsbUsage_EnvContact			= "0xFF86:0x09:0x84:0x61";		// Used with ContactPosition1, 2, 3 or 4

	/**
	 * Returns a raw HashMap whose keys are ObjectId.toString() values and whose values are
	 * USBRecord objects, so callers must cast on lookup. The translator is only passed to helper
	 * constructors such as StringValidatorConverter, IntegerValidator, SensitivityVC, the
	 * transfer-voltage helpers and LoadPowerConverter.
	 */
	public static HashMap loadTable( IDeviceTranslator deviceTranslator )
	{
		// Keyed by string rather than by ObjectId, so a lookup needs oid.toString(). If two OIDs
		// rendered to the same string, the later put would replace the earlier record.
		HashMap retMap = new HashMap();

		// Reused for every entry. Each block reassigns it before the put, so a new block must
		// build its own record rather than rely on the previous one.
		USBRecord	usbRec;
		// Also reused. A block that forgot to reassign it would file its record under the previous
		// OID and overwrite that entry.
		ObjectId	oid;

		// Battery Group : polled...
		// ----------------------
		oid = BatteryVoltage.kOid;
		// The validator slot is left null. The FloatConverter gets -2, as do output frequency,
		// load current and load percent, while capacity, line voltages, output load and humidity
		// use -1.
		usbRec = new USBRecord( kUsbUsage_BatteryVolt, 1, kNullValidator,
									new FloatConverter(new Integer(-2)) );
		retMap.put( oid.toString(), usbRec );

		oid = InternalBatteryTemp.kOid;
		// Battery temperature is range-checked against 0.0 to 100.0 and converted by
		// KelvinTempConverter with -1. The probe temperatures further down use -2 and a lower
		// bound of -273.1.
		usbRec = new USBRecord( kUsbUsage_BatteryTemp, 1,
									new FloatValidator(0.0f, 100.0f),
									new KelvinTempConverter(new Integer(-1)) );
		retMap.put( oid.toString(), usbRec );

		oid = TestState.kOid;
		// TestStateConverter comes from a different package than the other helpers and takes no
		// arguments; this entry has no validator.
		usbRec = new USBRecord( kUsbUsage_BatteryTest, 1, kNullValidator,
									new TestStateConverter() );
		retMap.put( oid.toString(), usbRec );

		oid = LowBatteryRuntime.kOid;
		// The same object is passed as both validator and converter, so both roles for this OID
		// share one instance, built with the translator, this OID and 180.
		StringValidatorConverter svc = new StringValidatorConverter( deviceTranslator, oid, 180 );
		usbRec = new USBRecord( kUsbUsage_RemTimeLimit, 1, svc, svc );
		retMap.put( oid.toString(), usbRec );

		oid = BatteryCapacity.kOid;
		usbRec = new USBRecord( kUsbUsage_BatteryCap, 1, kNullValidator,
									new FloatConverter( new Integer(-1) ) );
		retMap.put( oid.toString(), usbRec );

		oid = RuntimeRemaining.kOid;
		usbRec = new USBRecord( kUsbUsage_RTimeToEmpty, 1, kNullValidator,
									new TimeConverter(1,0) );
		retMap.put( oid.toString(), usbRec );

		oid = LastBatteryReplacementDate.kOid;
		usbRec = new USBRecord( kUsbUsage_BatteryDate, 1, kNullValidator,
									new DateConverter() );
		retMap.put( oid.toString(), usbRec );

		oid = MinimumReturnCapacity.kOid;
		// svc is reassigned to a fresh instance, so the LowBatteryRuntime record keeps its own
		// object. The same holds for the later ShutdownDelay (90) and TurnOnDelay (60) entries.
		svc = new StringValidatorConverter( deviceTranslator, oid, 15 );
		usbRec = new USBRecord( kUsbUsage_RtnBattCap, 1, svc, svc );
		retMap.put( oid.toString(), usbRec );

		oid = AutomaticBatteryTest.kOid;
		// The strings and integers are listed in parallel: "OFF" with 0, "ON" with 1, "168" with 2
		// and "336" with 3. Adding a choice means appending to both arrays at the same position.
		ValueValidatorConverter vvc =
				new ValueValidatorConverter( new String[] { "OFF", "ON", "168",  "336" },
												new Integer[] { new Integer(0),
																new Integer(1),
																new Integer(2),
																new Integer(3) } );
		usbRec = new USBRecord( kUsbUsage_SelfTestSchd, 1, vvc, vvc );
		retMap.put( oid.toString(), usbRec ); 

		oid = NumberOfBatteriesConfigurable.kOid;
		// Only a validator is set; the record carries no converter object. IntegerValidator is
		// bound to the translator and this OID.
		IntegerValidator iv = new IntegerValidator( deviceTranslator, oid );
		usbRec = new USBRecord( kUsbUsage_BatteryCnt, 1, iv, kNullConverter );
		retMap.put( oid.toString(), usbRec );


		// PowerSource Input Group : Polled...
		// --------------------
		oid = InputLineVoltage.kOid;
		usbRec = new USBRecord( kUsbUsage_InVoltage, 1, kNullValidator,
									new FloatConverter(new Integer(-1)) );
		retMap.put( oid.toString(), usbRec );

		oid = InputLineFailCause.kOid;
		// Seven codes are listed in parallel with seven integers. "O" through "S" line up with 0
		// to 5, but the last code, "K", goes with 10, so the integer list is not simply the
		// position.
		ValueValidatorConverter fcvc = 
				new ValueValidatorConverter( new String[] {"O", "L", "H", "R", "T", "S", "K" },
												new Integer[] {new Integer(0),
																new Integer(1),
																new Integer(2),
																new Integer(3),
																new Integer(4),
																new Integer(5),
																new Integer(10)} );
		usbRec = new USBRecord( kUsbUsage_InFailCause, 1, fcvc, fcvc );
		retMap.put( oid.toString(), usbRec );
		
		oid = Sensitivity.kOid;
		// SensitivityVC is built with the translator and this OID, and the one instance fills both
		// the validator and converter slots.
		SensitivityVC sensVC = new SensitivityVC( deviceTranslator, oid );
		usbRec = new USBRecord( kUsbUsage_Sensitivity, 1, sensVC, sensVC );
		retMap.put( oid.toString(), usbRec );

		oid = UpperBypassLimit.kOid;
		// The input-group usages feed the bypass-limit OIDs: UpperBypassLimit gets the
		// high-transfer usage, and LowerBypassLimit below gets the low one. Each gets a new helper
		// instance bound to its own OID.
		HighTransferVoltageVC hTfVC = new HighTransferVoltageVC( deviceTranslator, oid );
		usbRec = new USBRecord( kUsbUsage_HighVoltXfer, 1, hTfVC, hTfVC );
		retMap.put( oid.toString(), usbRec );

		oid = LowerBypassLimit.kOid;
		LowTransferVoltageVC lTfVC = new LowTransferVoltageVC( deviceTranslator, oid );
		usbRec = new USBRecord( kUsbUsage_LowVoltXfer, 1, lTfVC, lTfVC );
		retMap.put( oid.toString(), usbRec );

		// PowerSource Output Group : Polled...
		// --------------------------------
		oid = OutputLineVoltage.kOid;
		usbRec = new USBRecord( kUsbUsage_OutVoltage, 1, kNullValidator,
									new FloatConverter(new Integer(-1)) );
		retMap.put( oid.toString(), usbRec );

		oid = OutputFrequency.kOid;
		usbRec = new USBRecord( kUsbUsage_OutFreq, 1, kNullValidator,
									new FloatConverter(new Integer(-2)) );
		retMap.put( oid.toString(), usbRec );

		oid = OutputLineLoad.kOid;
		// Output load is checked against 0.0 to 200.0, a higher ceiling than the 0.0 to 100.0 used
		// for load current and load percent.
		usbRec = new USBRecord( kUsbUsage_OutLoad, 1,
									new FloatValidator(0.0f, 200.0f),
									new FloatConverter(new Integer(-1)) );
		retMap.put( oid.toString(), usbRec );

		oid = OutputVoltageSelection.kOid;
		// OutputVoltageSelection is also one of the OIDs handed to LoadPowerConverter below, and
		// both entries live in the same map.
		OutputVoltageSelectionVC ovVC = new OutputVoltageSelectionVC( deviceTranslator, oid );
		usbRec = new USBRecord( kUsbUsage_OutVoltCfg, 1, ovVC, ovVC );
		retMap.put( oid.toString(), usbRec);

		oid = LowTransferVoltage.kOid;
		// lTfVC and hTfVC are rebuilt with the output-group OIDs rather than reused, because each
		// instance is constructed with one specific OID.
		lTfVC = new LowTransferVoltageVC( deviceTranslator, oid );
		usbRec = new USBRecord( kUsbUsage_LoVoltageXfr, 1, lTfVC, lTfVC );
		retMap.put( oid.toString(), usbRec );

		oid = HighTransferVoltage.kOid;
		hTfVC = new HighTransferVoltageVC( deviceTranslator, oid );
		usbRec = new USBRecord( kUsbUsage_HiVoltageXfr, 1, hTfVC, hTfVC );
		retMap.put( oid.toString(), usbRec );

		oid = DelayBeforeReboot.kOid;
		// The three delay-before entries carry neither validator nor converter, only the usage
		// string and 1.
		usbRec = new USBRecord( kUsbUsage_DelayB4Rboot, 1, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );

		oid = DelayBeforeStartup.kOid;
		usbRec = new USBRecord( kUsbUsage_DelayB4Start, 1, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );

		oid = DelayBeforeShutdown.kOid;
		usbRec = new USBRecord( kUsbUsage_DelayB4Shut, 1, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );

		oid = ShutdownDelay.kOid;
		svc = new StringValidatorConverter( deviceTranslator, oid, 90 );
		usbRec = new USBRecord( kUsbUsage_ShutoffDelay, 1, svc, svc );
		retMap.put( oid.toString(), usbRec );

		oid = TurnOnDelay.kOid;
		svc = new StringValidatorConverter( deviceTranslator, oid, 60 );
		usbRec = new USBRecord( kUsbUsage_TurnOnDelay, 1, svc, svc );
		retMap.put( oid.toString(), usbRec );

		oid = LoadCurrent.kOid;
		usbRec = new USBRecord( kUsbUsage_LoadCurrent, 1,
									new FloatValidator(0.0f, 100.0f),
									new FloatConverter(new Integer(-2)) );
		retMap.put( oid.toString(), usbRec );

		oid = LoadPower.kOid;
		// LoadPowerConverter is the only converter here that is given other OIDs, ModelName and
		// OutputVoltageSelection, along with the translator. The reading is range-checked against
		// 0.0 to 10000.0.
		usbRec = new USBRecord( kUsbUsage_LoadPower, 1, 
						 new FloatValidator(0.0f, 10000.0f),
						 new LoadPowerConverter( deviceTranslator, ModelName.kOid, OutputVoltageSelection.kOid) );
		retMap.put( oid.toString(), usbRec );

		oid = LoadPowerPercent.kOid;
		// Load percent uses the same 0.0 to 100.0 bounds and -2 converter argument as load
		// current.
		usbRec = new USBRecord( kUsbUsage_APCAppPower, 1,
									new FloatValidator( 0.0f, 100.0f),
									new FloatConverter( new Integer(-2) ) );
		retMap.put( oid.toString(), usbRec );

		oid = BypassOutputFrequency.kOid;
		// Each of the five strings is exactly five characters, with trailing spaces in "AUTO ",
		// "60/3 " and "50/3 ". Those spaces are part of the strings paired with 0, 2 and 4. vvc
		// becomes a new instance here, so the self-test entry keeps its own.
		vvc = new ValueValidatorConverter( new String[] {"AUTO ", "60/.1", "60/3 ", "50/.1", "50/3 " },
												new Integer[] { new Integer(0), new Integer(1), 
																new Integer(2), new Integer(3), 
																new Integer(4) } );
		usbRec = new USBRecord( kUsbUsage_APCOutputFreqSel, 1, vvc, vvc );
		retMap.put( oid.toString(), usbRec );

		oid = PutInBypass.kOid;
		// This record and the ReturnFromBypass one below are identical, with the same usage and no
		// helpers, so only the OID key tells them apart.
		usbRec = new USBRecord( kUsbUsage_APCBypassCmd, 1, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );

		oid = ReturnFromBypass.kOid;
		usbRec = new USBRecord( kUsbUsage_APCBypassCmd, 1, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );


		// PowerSource Device Group
		// ---------------------------------
		oid = DeviceID.kOid;
		// The string identification entries use 0 as the second argument, with a StringValidator
		// and no converter. DeviceID and ModelName are built with identical validator arguments
		// (1, 32, 0, null).
		usbRec = new USBRecord( kUsbUsage_UpsName, 0,
									new StringValidator(1, 32, 0, null),
									kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = AlarmDelay.kOid;
		// Two choices are listed in parallel: "N" with 1 and "0" with 2. No string is paired with
		// the integer 0.
		vvc = new ValueValidatorConverter( new String[] { "N", "0" },
												new Integer[] { new Integer(1), new Integer(2) } );
		usbRec = new USBRecord( kUsbUsage_AlarmControl, 1, vvc, vvc );
		retMap.put( oid.toString(), usbRec );
		
		oid = Manufacturer.kOid;
		// Unlike the other StringValidators, this one is given a non-null string as its last
		// argument.
		usbRec = new USBRecord( kUsbUsage_ManName, 0,
									new StringValidator(8,0,0,"American Power Conversion"),
									kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = ModelName.kOid;
		usbRec = new USBRecord( kUsbUsage_Product, 0,
									new StringValidator(1,32,0,null),
									kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = SerialNumber.kOid;
		// SerialNumber's validator differs from DeviceID's in its last two numeric arguments, (16,
		// 8) instead of (32, 0).
		usbRec = new USBRecord( kUsbUsage_SerialNo, 0,
									new StringValidator(1,16,8,null),
									kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = ManufactureDate.kOid;
		// Manufacture date reuses DateConverter, like the battery replacement date, and gets 1
		// rather than the 0 given to the neighbouring string entries.
		usbRec = new USBRecord( kUsbUsage_ManDate, 1, kNullValidator, new DateConverter() );
		retMap.put( oid.toString(), usbRec );
		
		oid = DeviceID1.kOid;
		// DeviceID1 and DeviceID2 use two separate usages but identical validators, built with (1,
		// 4, 0, null).
		usbRec = new USBRecord( kUsbUsage_UpsName1, 0,
				   							new StringValidator(1,4,0,null),
										 kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = DeviceID2.kOid;
		usbRec = new USBRecord( kUsbUsage_UpsName2, 0,
									new StringValidator(1,4,0,null),
									kNullConverter );
		retMap.put( oid.toString(), usbRec );

		oid = FirmwareRevision.kOid;
		// FirmwareRevision and DecimalFirmwareRevision each get their own FWRevValidator(3); the
		// USB firmware revision below uses FWRevValidator(2).
		usbRec = new USBRecord( kUsbUsage_UpsFwRev, 0,
									new FWRevValidator(3),
									kNullConverter );
		retMap.put( oid.toString(), usbRec );

		oid = DecimalFirmwareRevision.kOid;
		usbRec = new USBRecord( kUsbUsage_UpsFwRev, 0,
									new FWRevValidator(3),
									kNullConverter );
		retMap.put( oid.toString(), usbRec );

		oid = LightsTest.kOid;
		// The lights test carries no helper objects and uses 1, like the other command-style
		// entries.
		usbRec = new USBRecord( kUsbUsage_LightsTest, 1, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );

		oid = USBFirmwareRevision.kOid;
		usbRec = new USBRecord( kUsbUsage_UsbFwRev, 0,
									new FWRevValidator(2),
									kNullConverter );
		retMap.put( oid.toString(), usbRec );


		// Powersource PowerSummary Group
		// ----------------------------------
		oid = Overload.kOid;
		// Every summary-flag entry is built the same way: 2 as the second argument and neither
		// validator nor converter. Adding a flag needs only a usage constant and one more block of
		// this shape.
		usbRec = new USBRecord( kUsbUsage_Overload, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = CommunicationsLost.kOid;
		usbRec = new USBRecord( kUsbUsage_DevCommLost, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = LowRuntime.kOid;
		usbRec = new USBRecord( kUsbUsage_RemTimeExp, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = Charging.kOid;
		usbRec = new USBRecord( kUsbUsage_Charging, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = Discharging.kOid;
		usbRec = new USBRecord( kUsbUsage_Discharging, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = BatteryNeedsReplacing.kOid;
		usbRec = new USBRecord( kUsbUsage_BattNeedsRep, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = ACPresent.kOid;
		usbRec = new USBRecord( kUsbUsage_ACPresent, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = BatteryPresent.kOid;
		usbRec = new USBRecord( kUsbUsage_BattPresent, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = VoltageNotRegulated.kOid;
		usbRec = new USBRecord( kUsbUsage_VoltNotReg, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = AbnormalConditionRegister.kOid;
		// AbnormalConditionRegister is filed under kUsbUsage_SWFault, and InternalFaultState below
		// under kUsbUsage_UPSBypass. Changing either constant moves that OID's usage.
		usbRec = new USBRecord( kUsbUsage_SWFault, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = InternalFaultState.kOid;
		usbRec = new USBRecord( kUsbUsage_UPSBypass, 2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );
		
		oid = InBypassByCommand.kOid;
		usbRec = new USBRecord( kUsbUsage_UPSInCmdBypass,2, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );

		// Environmental Group  (Encapsulated under PowerSource)
		// -------------------
		oid = EnvironmentFirmwareRevision.kOid;
		// Environment firmware revision gets 0, like the identification strings, but unlike them
		// it has no validator.
		usbRec = new USBRecord( kUsbUsage_EnvFwRev, 0, kNullValidator, kNullConverter );
		retMap.put( oid.toString(), usbRec );

		oid = TempProbe1.kOid;
		// Probe temperatures are bounded from -273.1 to 100.0 and converted with -2, unlike
		// battery temperature, which uses 0.0 and -1.
		usbRec = new USBRecord( kUsbUsage_EnvTemp1, 1,
									 new FloatValidator( -273.1f, 100.0f ),
									 new KelvinTempConverter(new Integer(-2)) );
		retMap.put( oid.toString(), usbRec );

		oid = HumidityProbe1.kOid;
		// Humidity readings may go up to 110.0 and use the same -1 FloatConverter as the line
		// voltages.
		usbRec = new USBRecord( kUsbUsage_EnvHum1, 1,
									new FloatValidator( 0.0f, 110.0f ),
									new FloatConverter(new Integer(-1)) );
		retMap.put( oid.toString(), usbRec );

		oid = TempProbe2.kOid;
		usbRec = new USBRecord( kUsbUsage_EnvTemp2, 1,
									 new FloatValidator( -273.1f, 100.0f ),
									 new KelvinTempConverter(new Integer(-2)) );
		retMap.put( oid.toString(), usbRec );

		oid = HumidityProbe2.kOid;
		usbRec = new USBRecord( kUsbUsage_EnvHum2, 1,
									new FloatValidator( 0.0f, 110.0f ),
									new FloatConverter(new Integer(-1)) );
		retMap.put( oid.toString(), usbRec );

		// binary 01b is On/Open
		// binary 10b is Off/Closed.
		Boolean[] cpValues = new Boolean[] { Boolean.FALSE, Boolean.TRUE };
		// Keys and values are listed in parallel: 0x2 with FALSE and 0x1 with TRUE, matching the
		// binary notes above. The same two array objects are passed to all four BitmaskConverters.
		Integer[] cpKeys = new Integer[] { new Integer(0x2), new Integer(0x1) };
		oid = ContactPosition1.kOid;
		// Contact entries are the only ones given 3. Each converter gets a single-bit mask, 0x1,
		// 0x2, 0x4 and 0x8 for positions 1 to 4, while all four share kUsbUsage_EnvContact.
		usbRec = new USBRecord( kUsbUsage_EnvContact, 3, kNullValidator,
									new BitmaskConverter(0x1, cpKeys, cpValues) );
		retMap.put( oid.toString(), usbRec );

		oid = ContactPosition2.kOid;
		usbRec = new USBRecord( kUsbUsage_EnvContact, 3, kNullValidator,
									new BitmaskConverter(0x2, cpKeys, cpValues) );
		retMap.put( oid.toString(), usbRec );

		oid = ContactPosition3.kOid;
		usbRec = new USBRecord( kUsbUsage_EnvContact, 3, kNullValidator,
									new BitmaskConverter(0x4, cpKeys, cpValues) );
		retMap.put( oid.toString(), usbRec );

		oid = ContactPosition4.kOid;
		usbRec = new USBRecord( kUsbUsage_EnvContact, 3, kNullValidator,
									new BitmaskConverter(0x8, cpKeys, cpValues) );
		retMap.put( oid.toString(), usbRec );

		// The map goes to the caller and nothing here keeps a reference to it, so each call yields
		// an independent set of records and helper objects.
		return retMap;
	}	
}
