/*
 * Maps a fixed set of SNMP object identifiers onto device data keys and answers two lookups over
 * them: an exact match on a full OID, and the next readable entry after a given OID, as an SNMP
 * get-next walk needs. All the state is the static array mib_map, which is built once when the
 * class loads and is shared by both lookups. getMatchingEntry compares whole OID integer arrays
 * for equality. getNextEntry uses oidCompare to order OIDs and returns the first entry in array
 * order that sorts after the request, is readable and currently yields a non-null value, so the
 * array must stay sorted by OID.
 */
package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpGauge;
import Snmp.SnmpInt;
import Snmp.SnmpOID;
import Snmp.SnmpString;
import Snmp.SnmpTimeticks;

import com.meldevo.m11.components.SNMPAgent.Translators.AlarmDelayTimeTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.AlarmDelayTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.AutomaticTestTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.CommStateTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.Construction;
import com.meldevo.m11.components.SNMPAgent.Translators.ContactViolationEnableTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.Date2SnmpString;
import com.meldevo.m11.components.SNMPAgent.Translators.Float2SnmpGauge;
import com.meldevo.m11.components.SNMPAgent.Translators.Hardcoded;
import com.meldevo.m11.components.SNMPAgent.Translators.Integer2SnmpInt;
import com.meldevo.m11.components.SNMPAgent.Translators.Integer2SnmpTimeticks;
import com.meldevo.m11.components.SNMPAgent.Translators.LineFailCauseTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.LowBatteryTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.M11AvailableValues;
import com.meldevo.m11.components.SNMPAgent.Translators.M11BypassSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11CalibrationGet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11CalibrationSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11ConditionalSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11ContactGet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11Get;
import com.meldevo.m11.components.SNMPAgent.Translators.M11RoundDownSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11RoundUpSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11Set;
import com.meldevo.m11.components.SNMPAgent.Translators.M11StateGet;
import com.meldevo.m11.components.SNMPAgent.Translators.ReplaceBatteryTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SelfTestResultTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SensitivityTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpInt2Integer;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpInt2String;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpString2Date;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpTimeticks2Integer;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpTimeticks2SleepTime;
import com.meldevo.m11.components.SNMPAgent.Translators.String2SnmpInt;
import com.meldevo.m11.components.SNMPAgent.Translators.String2SnmpTimeticks;
import com.meldevo.m11.components.SNMPAgent.Translators.Value;
import com.meldevo.m11.components.SNMPAgent.Translators.ValueListFormatter;
import com.meldevo.m11.components.SNMPAgent.Validators.HardcodedValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.MatrixOnlyValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.MupsValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.NoBackUpsValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.NoBuPsValidator;
import com.meldevo.m11.ds.environment.contacts.ContactName1;
import com.meldevo.m11.ds.environment.contacts.ContactName2;
import com.meldevo.m11.ds.environment.contacts.ContactName3;
import com.meldevo.m11.ds.environment.contacts.ContactName4;
import com.meldevo.m11.ds.environment.contacts.ContactPosition1;
import com.meldevo.m11.ds.environment.contacts.ContactPosition2;
import com.meldevo.m11.ds.environment.contacts.ContactPosition3;
import com.meldevo.m11.ds.environment.contacts.ContactPosition4;
import com.meldevo.m11.ds.environment.contacts.ContactViolationEnable1;
import com.meldevo.m11.ds.environment.contacts.ContactViolationEnable2;
import com.meldevo.m11.ds.environment.contacts.ContactViolationEnable3;
import com.meldevo.m11.ds.environment.contacts.ContactViolationEnable4;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.battery.NumberOfBadBatteryPacks;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteryPacks;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.battery.TimeOnBattery;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.bypass.PutInBypass;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.configuration.AlarmDelay;
import com.meldevo.m11.ds.powersource.configuration.AutomaticBatteryTest;
import com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime;
import com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.MinimumReturnCapacity;
import com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection;
import com.meldevo.m11.ds.powersource.configuration.Sensitivity;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.powersource.configuration.SleepTime;
import com.meldevo.m11.ds.powersource.configuration.TurnOnDelay;
import com.meldevo.m11.ds.powersource.control.LightsTest;
import com.meldevo.m11.ds.powersource.control.ResetEEPROM;
import com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.m11.ds.powersource.control.TurnOff;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationResult;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.PerformCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestDate;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestResult;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.PerformSelfTest;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.ManufactureDate;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.powersource.input.InputLineFailCause;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.powersource.input.MaximumLineVoltage;
import com.meldevo.m11.ds.powersource.input.MinimumLineVoltage;
import com.meldevo.m11.ds.powersource.output.OutputFrequency;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;
import com.meldevo.m11.ds.powersource.state.DeviceState;
import com.meldevo.m11.ds.powersource.state.LowBattery;
import com.meldevo.m11.ds.powersource.state.ReplaceBatteryStatus;
import com.meldevo.m11.ds.powersource.state.RuntimeCalibrating;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Holds only static members, so callers use the class directly and every caller sees the same
 * table.
 */
public class MIBMap {
	/**
	 * Finds the entry whose OID is exactly anOID, component for component, or returns null. It
	 * checks neither isReadable nor whether retrieve yields a value, so any entry in the table can
	 * be returned. anOID must be non-null, because toIntArray is called on it at once.
	 */
	static public MIBMapEntry getMatchingEntry(SnmpOID anOID) {
		// Linear scan from the start of the table, so the cost grows with the table size and, if
		// two entries ever shared an OID, the earlier one would always win.
		for (int i = 0; i < mib_map.length ; i++) {
			// Arrays.equals on int arrays is true only for the same length and the same components
			// in the same order. A prefix therefore does not match: ".1.3.6.1.4.1.318.1.1.1.1.1.1"
			// without the trailing ".0" finds nothing, although ".1.3.6.1.4.1.318.1.1.1.1.1.1.0"
			// matches the first entry.
			if (Arrays.equals(mib_map[i].getSNMPOID().toIntArray(), anOID.toIntArray()))
				return mib_map[i];
		}
		// Reached only when no entry's OID equals anOID exactly, so null here means the OID is not
		// in the table.
		return null;
	}

	/**
	 * Orders two OIDs lexicographically by numeric component and returns 1, -1 or 0 for greater,
	 * less or equal. Components compare as integers, not as text, so 10 sorts after 9. Neither
	 * array may be null.
	 */
	static private int oidCompare(int[] one, int[] two)
	{
		// Compares only up to the length of the shorter array, so indexing two[i] or one[i] never
		// runs past either end.
		int length = one.length;
		// Trims to the shorter length, for example 3 when comparing [1,3,6] with [1,3,6,1].
		if(length > two.length)
			length = two.length;
		// Walks the shared prefix, and the first differing component decides the result.
		for(int i = 0; i < length; i++)
		{
			// For example, [1,3,7] against [1,3,6,1,4] returns 1 at index 2, even though the
			// second array is longer.
			if(one[i] > two[i])
				return 1;
			else if(one[i] < two[i])
				return -1;
		}
		// Reached only when the shared prefix is identical, and then the longer OID sorts after.
		// [1,3,6] against [1,3,6,1] returns -1, the reverse order returns 1, and two equal arrays
		// return 0. Because of this, an OID that is a prefix of table entries sorts before all of
		// them.
		if(one.length > two.length)
			return 1;
		else if(one.length < two.length)
			return -1;
		else
			return 0;
	}

	/**
	 * Returns the first entry after oid that can be read now, or null when the table has no such
	 * entry. The result is the entry with the smallest greater OID only because mib_map is in
	 * ascending OID order. If an entry is moved out of order, a walk can skip entries or repeat
	 * them. oid need not be in the table and must be non-null.
	 */
	static public MIBMapEntry getNextEntry(SnmpOID oid)
	{
		// Scans in array order, relying on the array being sorted ascending, so the first hit is
		// the nearest following OID.
		for (int i = 0; i < mib_map.length ; i++)
		{
			// The strict "< 0" means an exact match is passed over. Asking with
			// ".1.3.6.1.4.1.318.1.1.1.5.2.12.0" returns the ".5.2.14.0" entry, because the table
			// has no ".5.2.13" row. The && evaluates left to right, so isReadable is consulted
			// only for entries that sort after oid.
			if (oidCompare(oid.toIntArray(), mib_map[i].getSNMPOID().toIntArray()) < 0 && mib_map[i].isReadable())
			{
				// Calls retrieve on each candidate entry only to test whether a value is
				// available. That value is not returned from this method; only the entry is.
				Object d = mib_map[i].retrieve();
				// An entry whose retrieve yields null is skipped, and the scan moves on to later
				// OIDs. A walk therefore steps over objects that currently have no value instead
				// of stopping on them.
				if(d != null)
				{
					return mib_map[i];
				}
			}
		}
		// Null means nothing readable with a value follows oid. This happens, for example, for any
		// OID at or after the last entry, ".1.3.6.1.4.1.318.1.2.1.1.1.0", which tells the caller
		// the walk has reached its end.
		return null;
	}

	/**
	 * The entries that both lookups scan, listed in ascending OID order, which getNextEntry
	 * depends on; insert any new entry at its sorted position. No code in this class reassigns or
	 * alters the array after it is built. Each entry gets ten arguments: a name, its OID, an SNMP
	 * value class, a data key constant or null, a Java value class or null, a value source, and
	 * four further slots, which are null where an entry has no translator, no set-side helpers or
	 * no validator. Entries built with Hardcoded wrap a fixed SNMP value, so they take no data
	 * key. Several entries share one name, but all OIDs differ.
	 */
	static private MIBMapEntry[] mib_map = {
	new MIBMapEntry(
		"upsBasicIdentModel",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.1.1.1.0"),
		SnmpString.class,
		ModelName.kOid,
		String.class,
		new M11Get(new String("")),
		Construction.translator,
		null,
		null,
		HardcodedValidator.validator
	),
	new MIBMapEntry(
		"upsBasicIdentName",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.1.1.2.0"),
		SnmpString.class,
		DeviceID.kOid,
		String.class,
		new M11Get(new String("")),
		Construction.translator,
		M11Set.updater,
		Value.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvIdentFirmwareRevision",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.1.2.1.0"),
		SnmpString.class,
		FirmwareRevision.kOid,
		String.class,
		M11Get.retriever,
		Construction.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvIdentDateOfManufacture",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.1.2.2.0"),
		SnmpString.class,
		ManufactureDate.kOid,
		Date.class,
		new M11Get(new String("")),
		Date2SnmpString.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvIdentSerialNumber",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.1.2.3.0"),
		SnmpString.class,
		SerialNumber.kOid,
		String.class,
		new M11Get(new String("")),
		Construction.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsBasicBatteryStatus",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.2.1.1.0"),
		SnmpInt.class,
		LowBattery.kOid,
		Integer.class,
		M11Get.retriever,
		LowBatteryTranslator.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsBasicBatteryTimeOnBattery",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.2.1.2.0"),
		SnmpTimeticks.class,
		TimeOnBattery.kOid,
		Integer.class,
		new M11Get(new Integer(0)),
		Integer2SnmpTimeticks.SecondTranslator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsBasicBatteryLastReplaceDate",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.2.1.3.0"),
		SnmpString.class,
		LastBatteryReplacementDate.kOid,
		Date.class,
		M11Get.retriever,
		Date2SnmpString.translator,
		M11Set.updater,
		SnmpString2Date.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvBatteryCapacity",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.2.2.1.0"),
		SnmpGauge.class,
		BatteryCapacity.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvBatteryTemperature",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.2.2.2.0"),
		SnmpGauge.class,
		InternalBatteryTemp.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		NoBuPsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvBatteryRunTimeRemaining",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.2.2.3.0"),
		SnmpTimeticks.class,
		RuntimeRemaining.kOid,
		Integer.class,
		M11Get.retriever,
		Integer2SnmpTimeticks.MinuteTranslator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvBatteryReplaceIndicator",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.2.2.4.0"),
		SnmpInt.class,
		ReplaceBatteryStatus.kOid,
		Boolean.class,
		M11Get.retriever,
		ReplaceBatteryTranslator.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvBatteryNumOfBattPacks",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.2.2.5.0"),
		SnmpInt.class,
		NumberOfBatteryPacks.kOid,
		Integer.class,
		new M11Get(new Integer(0)),
		Integer2SnmpInt.translator,
		null,
		null,
		MatrixOnlyValidator.validator
	),
	new MIBMapEntry(
		"upsAdvBatteryNumOfBadBattPacks",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.2.2.6.0"),
		SnmpInt.class,
		NumberOfBadBatteryPacks.kOid,
		Integer.class,
		new M11Get(new Integer(0)),
		Integer2SnmpInt.translator,
		null,
		null,
		MatrixOnlyValidator.validator
	),
	new MIBMapEntry(
		"upsBasicInputPhase",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.3.1.1.0"),
		SnmpInt.class,
		null,	
		SnmpInt.class,
		new Hardcoded(new SnmpInt(1)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvInputLineVoltage",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.3.2.1.0"),
		SnmpGauge.class,
		InputLineVoltage.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvInputMaxLineVoltage",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.3.2.2.0"),
		SnmpGauge.class,
		MaximumLineVoltage.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		NoBackUpsValidator.validator	
	),
	new MIBMapEntry(
		"upsAdvInputMinLineVoltage",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.3.2.3.0"),
		SnmpGauge.class,
		MinimumLineVoltage.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvInputFrequency",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.3.2.4.0"),
		SnmpGauge.class,
		OutputFrequency.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvInputLineFailCause",	
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.3.2.5.0"),
		SnmpInt.class,
		InputLineFailCause.kOid,
		String.class,
		M11Get.retriever,
		LineFailCauseTranslator.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsBasicOutputStatus",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.4.1.1.0"),
		SnmpInt.class,
		DeviceState.kOid,
		Vector.class,
		new M11StateGet(BypassState.kOid,
				BypassReason.kOid),
		null,
		null,
		null,
		HardcodedValidator.validator
	),
	new MIBMapEntry(
		"upsBasicOutputPhase",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.4.1.2.0"),
		SnmpInt.class,
		null,	
		SnmpInt.class,
		new Hardcoded(new SnmpInt(1)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvOutputVoltage",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.4.2.1.0"),
		SnmpGauge.class,
		OutputLineVoltage.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvOutputFrequency",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.4.2.2.0"),
		SnmpGauge.class,
		OutputFrequency.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvOutputLoad",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.4.2.3.0"),
		SnmpGauge.class,
		OutputLineLoad.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsBasicConfigNumDevices",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.1.1.0"),
		SnmpInt.class,
		null,
		SnmpInt.class,
		new Hardcoded(new SnmpInt(0)),
		null,
		null,
		null,
		null
	),
	new MIBMapEntry(
		"upsAdvConfigRatedOutputVoltage",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.1.0"),
		SnmpInt.class,
		OutputVoltageSelection.kOid,
		String.class,
		M11Get.retriever,
		String2SnmpInt.translator,
		M11RoundDownSet.updater,
		SnmpInt2Integer.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigHighTransferVolt",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.2.0"),
		SnmpInt.class,
		HighTransferVoltage.kOid,
		String.class,
		M11Get.retriever,
		String2SnmpInt.translator,
		M11RoundUpSet.updater,
		SnmpInt2Integer.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigLowTransferVolt",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.3.0"),
		SnmpInt.class,
		LowTransferVoltage.kOid,
		String.class,
		M11Get.retriever,
		String2SnmpInt.translator,
		M11RoundDownSet.updater,
		SnmpInt2Integer.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigAlarm",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.4.0"),
		SnmpInt.class,
		AlarmDelay.kOid,
		String.class,
		M11Get.retriever,
		AlarmDelayTranslator.translator,
		M11Set.updater,
		AlarmDelayTranslator.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigAlarmTimer",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.5.0"),
		SnmpTimeticks.class,
		AlarmDelay.kOid,
		String.class,
		M11Get.retriever,
		AlarmDelayTimeTranslator.translator,
		M11Set.updater,
		AlarmDelayTimeTranslator.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigMinReturnCapacity",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.6.0"),
		SnmpInt.class,
		MinimumReturnCapacity.kOid,
		String.class,
		M11Get.retriever,
		String2SnmpInt.translator,
		M11RoundUpSet.updater,
		SnmpInt2Integer.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigSensitivity",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.7.0"),
		SnmpInt.class,
		Sensitivity.kOid,
		String.class,
		M11Get.retriever,
		SensitivityTranslator.translator,
		M11Set.updater,
		SensitivityTranslator.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigLowBatteryRunTime",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.8.0"),
		SnmpTimeticks.class,
		LowBatteryRuntime.kOid,
		String.class,
		M11Get.retriever,
		String2SnmpTimeticks.MinuteTranslator,
		new M11RoundUpSet(6000),
		new SnmpTimeticks2Integer(1),
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigReturnDelay",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.9.0"),
		SnmpTimeticks.class,
		TurnOnDelay.kOid,
		String.class,
		M11Get.retriever,
		new String2SnmpTimeticks(100),
		new M11RoundUpSet(100),		
		new SnmpTimeticks2Integer(1),
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigShutoffDelay",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.10.0"),
		SnmpTimeticks.class,
		ShutdownDelay.kOid,
		String.class,
		M11Get.retriever,
		new String2SnmpTimeticks(100),
		new M11RoundUpSet(100),
		new SnmpTimeticks2Integer(1),
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(

		"upsAdvConfigUpsSleepTime",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.11.0"),
		SnmpTimeticks.class,
		SleepTime.kOid,
		Integer.class,
		M11Get.retriever,
		new Integer2SnmpTimeticks(100),
		M11Set.updater,
		SnmpTimeticks2SleepTime.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigSetEEPROMDefaults",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.12.0"),
		SnmpInt.class,
		ResetEEPROM.kOid,
		String.class,
		new Hardcoded(new SnmpInt(1)),
		null,
		new M11ConditionalSet(new String("2")),
		new SnmpInt2String(1),
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(

		"upsAdvConfigBattExhaustThresh",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.14.0"),
		SnmpTimeticks.class,
		null,
		null, 
		new Hardcoded(new SnmpTimeticks(0L)),
		null,
		null,
		null,
		MatrixOnlyValidator.validator
	),
	new MIBMapEntry(
		"upsAdvConfigPassword",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.15.0"),
		SnmpString.class,
		null,
		null,
		new Hardcoded(new SnmpString("")),
		null,
		null,
		null,
		MatrixOnlyValidator.validator
	),
		new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.1.1"),
		SnmpInt.class,
		null,
		SnmpInt.class,
		new  Hardcoded(new SnmpInt(1)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.1.2"),
		SnmpInt.class,
		null,
		SnmpInt.class,
		new  Hardcoded(new SnmpInt(2)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
		
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.1.3"),
		SnmpInt.class,
		null,
		SnmpInt.class,
		new  Hardcoded(new SnmpInt(3)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.1.4"),
		SnmpInt.class,
		null,
		SnmpInt.class,
		new  Hardcoded(new SnmpInt(4)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
		
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.1.5"),
		SnmpInt.class,
		null,
		SnmpInt.class,
		new  Hardcoded(new SnmpInt(5)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
		
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.1.6"),
		SnmpInt.class,
		null,
		SnmpInt.class,
		new  Hardcoded(new SnmpInt(6)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
		
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.1.7"),
		SnmpInt.class,
		null,
		SnmpInt.class,
		new  Hardcoded(new SnmpInt(7)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
		
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.1.8"),
		SnmpInt.class,
		null,
		SnmpInt.class,
		new  Hardcoded(new SnmpInt(8)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
		
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.1.9"),
		SnmpInt.class,
		null,
		SnmpInt.class,
		new  Hardcoded(new SnmpInt(9)),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
		
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.2.1"),
		SnmpOID.class,
		null,
		SnmpOID.class,
		new  Hardcoded(new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.1")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.2.2"),
		SnmpOID.class,
		null,
		SnmpOID.class,
		new  Hardcoded(new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.2")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.2.3"),
		SnmpOID.class,
		null,
		SnmpOID.class,
		new  Hardcoded(new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.3")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.2.4"),
		SnmpOID.class,
		null,
		SnmpOID.class,
		new  Hardcoded(new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.5")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.2.5"),
		SnmpOID.class,
		null,
		SnmpOID.class,
		new  Hardcoded(new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.6")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.2.6"),
		SnmpOID.class,
		null,
		SnmpOID.class,
		new  Hardcoded(new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.8")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.2.7"),
		SnmpOID.class,
		null,
		SnmpOID.class,
		new  Hardcoded(new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.9")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.2.8"),
		SnmpOID.class,
		null,
		SnmpOID.class,
		new  Hardcoded(new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.10")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.2.9"),
		SnmpOID.class,
		null,
		SnmpOID.class,
		new  Hardcoded(new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.14")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),

	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.3.1"),
		SnmpString.class,
		OutputVoltageSelection.kOid,
		Vector.class,
		M11AvailableValues.retriever,
		new ValueListFormatter(null, ", " , " Vac"),
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.3.2"),
		SnmpString.class,
		HighTransferVoltage.kOid,
		Vector.class,
		M11AvailableValues.retriever,
		new ValueListFormatter(null, ", " , " Vac"),
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.3.3"),
		SnmpString.class,
		LowTransferVoltage.kOid,
		Vector.class,
		M11AvailableValues.retriever,
		new ValueListFormatter(null, ", " , " Vac"),
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.3.4"),
	  	SnmpString.class,
		null,
		null,
		new  Hardcoded(new SnmpString("0 , 30 seconds")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.3.5"),
		SnmpString.class,
		MinimumReturnCapacity.kOid,
		Vector.class,
		M11AvailableValues.retriever,
		new ValueListFormatter(null, ", ", " percent"),
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.3.6"),
		SnmpString.class,
		LowBatteryRuntime.kOid,
		Vector.class,
		M11AvailableValues.retriever,
		new ValueListFormatter(null, ", ", " minutes"),
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.3.7"),
		SnmpString.class,
		TurnOnDelay.kOid,
		Vector.class,
		M11AvailableValues.retriever,
		new ValueListFormatter(null, ", ", " seconds"),
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.3.8"),
		SnmpString.class,
		ShutdownDelay.kOid,
		Vector.class,
		M11AvailableValues.retriever,
		new ValueListFormatter(null, ", ", " seconds"),
		null,
		null,
		NoBackUpsValidator.validator
	),
	
	new MIBMapEntry(	
		"upsAllowableValueTable",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.5.2.16.1.3.9"),
		SnmpString.class,
		null,
		SnmpString.class,
		new  Hardcoded(new SnmpString("Not Configurable")),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
		new MIBMapEntry("upsBasicControlConserveBattery",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.6.1.1.0"),
		SnmpInt.class,
		ShutdownUPSOnBattery.kOid,
		String.class,
		new Hardcoded(new SnmpInt(1)),
		null
		,null
		,null
		,null
	),

	new MIBMapEntry(
		"upsAdvControlUpsOff",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.6.2.1.0"),
		SnmpInt.class,
		TurnOff.kOid,
		String.class,
		new Hardcoded(new SnmpInt(1)),
		null,
		new M11ConditionalSet(new String("2")),
		new SnmpInt2String(1),
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvControlRebootUps",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.6.2.2.0"),
		SnmpInt.class,
		ShutdownUPSOnBattery.kOid,
		String.class,
		new Hardcoded(new SnmpInt(1)),
		null
		,new M11ConditionalSet(new String("2"))
		,new SnmpInt2String(1)
		,NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvControlUpsSleep",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.6.2.3.0"),
		SnmpInt.class,
		Sleep.kOid,
		String.class,
		new Hardcoded(new SnmpInt(1)),
		null
		,new M11ConditionalSet(new String("2"))
		,new SnmpInt2String(1)
		,NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvControlSimulatePowerFail",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.6.2.4.0"),
		SnmpInt.class,
		null,
		String.class,
		new Hardcoded(new SnmpInt(1)),
		null,
		null,
		null,
		null
	),
	new MIBMapEntry(
		"upsAdvControlFlashAndBeep",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.6.2.5.0"),
		SnmpInt.class,
		LightsTest.kOid,
		String.class,
		new Hardcoded(new SnmpInt(1)),
		null
		,new M11ConditionalSet(new String("2"))
		,new SnmpInt2String(1)
		,NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvControlTurnOnUPS",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.6.2.6.0"),
		SnmpInt.class,
		null,
		null,
		new Hardcoded(new SnmpInt(1)),
		null,
		null,
		null,
		null
	),
	new MIBMapEntry(
		"upsAdvControlBypassSwitch",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.6.2.7.0"),
		SnmpInt.class,
		PutInBypass.kOid,
		null,
		new Hardcoded(new SnmpInt(1)),
		null,
		M11BypassSet.updater,
		null,
		MatrixOnlyValidator.validator
	),
	new MIBMapEntry(
		"upsAdvTestDiagnosticSchedule",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.7.2.1.0"),
		SnmpInt.class,
		AutomaticBatteryTest.kOid,
		String.class,
		M11Get.retriever,
		AutomaticTestTranslator.translator,
		M11Set.updater,
		AutomaticTestTranslator.translator,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvTestDiagnostics",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.7.2.2.0"),
		SnmpInt.class,
		PerformSelfTest.kOid,
		String.class,
		new Hardcoded(new SnmpInt(1)),
		null,
		new M11ConditionalSet(new String("2")),
		new SnmpInt2String(1),
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvTestDiagnosticsResults",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.7.2.3.0"),
		SnmpInt.class,
		LastSelfTestResult.kOid,
		String.class,
		M11Get.retriever,
		SelfTestResultTranslator.translator,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvTestLastDiagnosticsDate",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.7.2.4.0"),
		SnmpString.class,
		LastSelfTestDate.kOid,
		Date.class,
		M11Get.retriever,
		new Date2SnmpString(new SnmpString("Unknown")),
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvTestRuntimeCalibration",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.7.2.5.0"),
		SnmpInt.class,
		PerformCalibration.kOid,
		SnmpInt.class,
		new Hardcoded(new SnmpInt(1)),
		null,
		M11CalibrationSet.updater,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvTestCalibrationResults",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.7.2.6.0"),
		SnmpInt.class,
		LastCalibrationResult.kOid,
		Integer.class,
		new M11CalibrationGet(RuntimeCalibrating.kOid),
		null,
		null,
		null,
		NoBackUpsValidator.validator
	),
	new MIBMapEntry(
		"upsAdvTestCalibrationDate",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.7.2.7.0"),
		SnmpString.class,
		LastCalibrationDate.kOid,
		Date.class,
		M11Get.retriever,
		new Date2SnmpString(new SnmpString("Unknown")),
		null,
		null,
		NoBackUpsValidator.validator 
	),

	new MIBMapEntry(
		"upsCommStatus",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.1.8.1.0"),
		SnmpInt.class,
		CommunicationStatus.kOid,
		Integer.class,
		M11Get.retriever,
		CommStateTranslator.translator,
		null,
		null,
		HardcodedValidator.validator
	),

	new MIBMapEntry(
		"mUpsEnvironAmbientTemperature",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.1.1.0"),
		SnmpGauge.class,
		TempProbe1.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		MupsValidator.validator
	),
	new MIBMapEntry(
		"mUpsEnvironRelativeHumidity",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.1.2.0"),		
		SnmpGauge.class,
		HumidityProbe1.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		MupsValidator.validator
	),
	new MIBMapEntry(
		"mUpsEnvironAmbientTemperature2",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.1.3.0"),	
		SnmpGauge.class,
		TempProbe2.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		MupsValidator.validator
	),
	new MIBMapEntry(
		"mUpsEnvironRelativeHumidity2",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.1.4.0"),	
		SnmpGauge.class,
		HumidityProbe2.kOid,
		Float.class,
		M11Get.retriever,
		Float2SnmpGauge.translator,
		null,
		null,
		MupsValidator.validator

	),
	new MIBMapEntry(					  
		"mUpsContactNumContacts",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.1.0"),		  
		SnmpInt.class,
		null,
		null,
		new Hardcoded(new SnmpInt(4)),
		null,
		null,
		null,
		MupsValidator.validator
	),
		

	new MIBMapEntry(					  
		"Contact1",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.1.1"),		  
		SnmpInt.class,
		null,
		null,
		new Hardcoded(new SnmpInt(1)),
		null,
		null,
		null,
		MupsValidator.validator
	),		
	new MIBMapEntry(					  
		"Contact2",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.1.2"),
		SnmpInt.class,
		null,
		null,
		new Hardcoded(new SnmpInt(2)),
		null,
		null,
		null,
		MupsValidator.validator
	),		
	new MIBMapEntry(					  
		"Contact3",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.1.3"),
		SnmpInt.class,
		null,
		null,
		new Hardcoded(new SnmpInt(3)),
		null,
		null,
		null,
		MupsValidator.validator
	),		
	new MIBMapEntry(					  
		"Contact4",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.1.4"),
		SnmpInt.class,
		null,
		null,
		new Hardcoded(new SnmpInt(4)),
		null,
		null,
		null,
		MupsValidator.validator
	),		
	new MIBMapEntry(					  
		"NormalState1",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.2.1"),
		SnmpInt.class,
		null,
		null,
		new Hardcoded(new SnmpInt(1)),
		null,
		null,
		null,
		MupsValidator.validator
	),		
	new MIBMapEntry(					  
		"NormalState2",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.2.2"),
		SnmpInt.class,
		null,
		null,
		new Hardcoded(new SnmpInt(1)),
		null,
		null,
		null,
		MupsValidator.validator
	),	
	new MIBMapEntry(					  
		"NormalState3",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.2.3"),
		SnmpInt.class,
		null,
		null,
		new Hardcoded(new SnmpInt(1)),
		null,
		null,
		null,
		MupsValidator.validator
	),	
	new MIBMapEntry(					  
		"NormalState4",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.2.4"),
		SnmpInt.class,
		null,
		null,
		new Hardcoded(new SnmpInt(1)),
		null,
		null,
		null,
		MupsValidator.validator
	),	
	new MIBMapEntry(					  
		"Description1",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.3.1"),
		SnmpString.class,
		ContactName1.kOid,
		String.class,
		M11Get.retriever,
		Construction.translator,
		M11Set.updater,
		Value.translator,
		MupsValidator.validator
	),	
	new MIBMapEntry(					  
		"Description2",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.3.2"),
		SnmpString.class,
		ContactName2.kOid,
		String.class,
		M11Get.retriever,
		Construction.translator,
		M11Set.updater,
		Value.translator,
		MupsValidator.validator
	),	
	new MIBMapEntry(					  
		"Description3",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.3.3"),
		SnmpString.class,
		ContactName3.kOid,
		String.class,
		M11Get.retriever,
		Construction.translator,
		M11Set.updater,
		Value.translator,
		MupsValidator.validator
	),	
	new MIBMapEntry(					  
		"Description4",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.3.4"),
		SnmpString.class,
		ContactName4.kOid,
		String.class,
		M11Get.retriever,
		Construction.translator,
		M11Set.updater,
		Value.translator,
		MupsValidator.validator
	),	
	new MIBMapEntry(					  
		"monitoringStatus1",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.4.1"),
		SnmpInt.class,
		ContactViolationEnable1.kOid,
		Boolean.class,
		M11Get.retriever,
		ContactViolationEnableTranslator.translator,
		M11Set.updater,
		ContactViolationEnableTranslator.translator,
		MupsValidator.validator
	),	
	new MIBMapEntry(					  
		"monitoringStatus2",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.4.2"),
		SnmpInt.class,
		ContactViolationEnable2.kOid,
		Boolean.class,
		M11Get.retriever,
		ContactViolationEnableTranslator.translator,
		M11Set.updater,
		ContactViolationEnableTranslator.translator,
		MupsValidator.validator
	),	
	new MIBMapEntry(					  
		"monitoringStatus3",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.4.3"),
		SnmpInt.class,
		ContactViolationEnable3.kOid,
		Boolean.class,
		M11Get.retriever,
		ContactViolationEnableTranslator.translator,
		M11Set.updater,
		ContactViolationEnableTranslator.translator,
		MupsValidator.validator

	),	
	new MIBMapEntry(					  
		"monitoringStatus4",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.4.4"),
		SnmpInt.class,
		ContactViolationEnable4.kOid,
		Boolean.class,
		M11Get.retriever,
		ContactViolationEnableTranslator.translator,
		M11Set.updater,
		ContactViolationEnableTranslator.translator,
		MupsValidator.validator

	),	
	new MIBMapEntry(					  
		"currentStatus1",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.5.1"),
		SnmpInt.class,
		ContactPosition1.kOid,
		SnmpInt.class,
		new M11ContactGet(ContactViolationEnable1.kOid),
		null,
		null,
		null,
		MupsValidator.validator
	),		
	new MIBMapEntry(					  
		"currentStatus2",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.5.2"),
		SnmpInt.class,
		ContactPosition2.kOid,
		SnmpInt.class,
		new M11ContactGet(ContactViolationEnable2.kOid),
		null,
		null,
		null,
		MupsValidator.validator
	),		
	new MIBMapEntry(					  
		"currentStatus3",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.5.3"),
		SnmpInt.class,
		ContactPosition3.kOid,
		SnmpInt.class,
		new M11ContactGet(ContactViolationEnable3.kOid),
		null,
		null,
		null,
		MupsValidator.validator

	),		
	new MIBMapEntry(					  
		"currentStatus4",
		new SnmpOID(".1.3.6.1.4.1.318.1.1.2.2.2.1.5.4"),
		SnmpInt.class,
		ContactPosition4.kOid,
		SnmpInt.class,
		new M11ContactGet(ContactViolationEnable4.kOid),
		null,
		null,
		null,
		MupsValidator.validator

	),		


	new MIBMapEntry(
		"powerNetSoftwareSystem",
		new SnmpOID(".1.3.6.1.4.1.318.1.2.1.1.1.0"),
		SnmpString.class,
		null,
		SnmpString.class,
		new Hardcoded(new SnmpString("PowerChute Business Edition Agent, (C) 2001 Example Vendor.")),
		null,
		null,
		null,
		HardcodedValidator.validator
	),		
};	
}
