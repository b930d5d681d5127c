/*
 * Holds a fixed, ordered table of SNMP object entries and answers two kinds of lookup against it.
 * getMatchingEntry finds the entry for an exact OID, and getNextEntry finds the next readable
 * entry that has a value after any OID, using oidCompare to order sub-identifier arrays. The table
 * is a private static array filled once during class initialization, and no method here modifies
 * it afterwards, so every lookup reads the same entries. Building the table calls
 * isEnableBypassSupported, which reads the device feature mask, so loading the class already
 * performs a data model retrieval. main prints the table for inspection.
 */
package com.meldevo.m11.components.SNMPAgent;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.SNMPAgent.Translators.AlarmDelayTimeTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.AlarmDelayTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.AutomaticTestTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.CommStateTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.Construction;
import com.meldevo.m11.components.SNMPAgent.Translators.DataModelControlByPass;
import com.meldevo.m11.components.SNMPAgent.Translators.DataModelLowBatteryRuntime;
import com.meldevo.m11.components.SNMPAgent.Translators.DataModelRetrievalCurrentAC;
import com.meldevo.m11.components.SNMPAgent.Translators.Date2SnmpString;
import com.meldevo.m11.components.SNMPAgent.Translators.Float2SnmpGauge;
import com.meldevo.m11.components.SNMPAgent.Translators.Float2SnmpInt;
import com.meldevo.m11.components.SNMPAgent.Translators.Hardcoded;
import com.meldevo.m11.components.SNMPAgent.Translators.Integer2SnmpInt;
import com.meldevo.m11.components.SNMPAgent.Translators.Integer2SnmpTimeticks;
import com.meldevo.m11.components.SNMPAgent.Translators.LowBatteryTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.M11ConditionalSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11Get;
import com.meldevo.m11.components.SNMPAgent.Translators.M11Set;
import com.meldevo.m11.components.SNMPAgent.Translators.M11StateGet;
import com.meldevo.m11.components.SNMPAgent.Translators.ReplaceBatteryTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SensitivityTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpInt2Integer;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpInt2String;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpString2Date;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpTimeticks2String;
import com.meldevo.m11.components.SNMPAgent.Translators.String2SnmpInt;
import com.meldevo.m11.components.SNMPAgent.Translators.String2SnmpTimeticks;
import com.meldevo.m11.components.SNMPAgent.Translators.ToString;
import com.meldevo.m11.components.SNMPAgent.Validators.HardcodedValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.MatrixOnlyValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.NoBackUpsValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.NoBuPsValidator;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.battery.BatteryVoltage;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.battery.NumberOfBadBatteryPacks;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteryPacks;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.battery.TimeOnBattery;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.bypass.LowerBypassLimit;
import com.meldevo.m11.ds.powersource.bypass.UpperBypassLimit;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.configuration.AlarmDelay;
import com.meldevo.m11.ds.powersource.configuration.AutomaticBatteryTest;
import com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection;
import com.meldevo.m11.ds.powersource.configuration.Sensitivity;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.powersource.control.LightsTest;
import com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestDate;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.m11.ds.powersource.identification.ManufactureDate;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.powersource.input.MaximumLineVoltage;
import com.meldevo.m11.ds.powersource.input.MinimumLineVoltage;
import com.meldevo.m11.ds.powersource.output.OutputFrequency;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;
import com.meldevo.m11.ds.powersource.state.DeviceState;
import com.meldevo.m11.ds.powersource.state.LowBattery;
import com.meldevo.m11.ds.powersource.state.ReplaceBatteryStatus;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;

/**
 * Static table mapping each SNMP OID this agent serves to where its value comes from and how it is
 * converted and validated. Lookups walk the table in order; there is no index.
 */
public class MIBMap{

    /**
     * Shared by all lookups; used to report queries for OIDs that are not in the table.
     */
    private static final Logger theLogger = LogManager.getLogger(MIBMap.class);

    /**
     * Entries must stay in ascending OID order, compared the way oidCompare does it, because
     * getNextEntry returns the first entry greater than the query. An entry placed out of order
     * would be skipped or returned out of sequence during a walk. The table is built when the
     * class loads, so the isEnableBypassSupported() choices below are made once and stay fixed for
     * the life of the class.
     */
    private static MIBMapEntry[] mib_map = {

// upsIdent(1)
        new MIBMapEntry("upsBasicIdentModel",
                        new OID(".1.3.6.1.4.1.318.1.1.1.1.1.1.0"),
                        OctetString.class,
                        ModelName.kOid,
                        String.class,
                        new M11Get<String>(new String("")),
                        Construction.translator,
                        null,
                        null,
                        HardcodedValidator.validator),
        new MIBMapEntry("upsBasicIdentName",
                        new OID(".1.3.6.1.4.1.318.1.1.1.1.1.2.0"),
                        OctetString.class,
                        DeviceID.kOid,
                        String.class,
                        new M11Get<String>(new String("")),
                        Construction.translator,
                        M11Set.updater,
                        ToString.translator,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvIdentDateOfManufacture",
                        new OID(".1.3.6.1.4.1.318.1.1.1.1.2.2.0"),
                        OctetString.class,
                        ManufactureDate.kOid,
                        Date.class,
                        new M11Get<String>(new String("")),
                        Date2SnmpString.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvIdentSerialNumber",
                        new OID(".1.3.6.1.4.1.318.1.1.1.1.2.3.0"),
                        OctetString.class,
                        SerialNumber.kOid,
                        String.class,
                        new M11Get<String>(new String("")),
                        Construction.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),

// upsBattery(2)
        new MIBMapEntry("upsBasicBatteryStatus",
                        new OID(".1.3.6.1.4.1.318.1.1.1.2.1.1.0"),
                        Integer32.class,
                        LowBattery.kOid,
                        Integer.class,
                        M11Get.retriever,
                        LowBatteryTranslator.translator,
                        null,
                        null,
                        HardcodedValidator.validator),
        new MIBMapEntry("upsBasicBatteryTimeOnBattery",
                        new OID(".1.3.6.1.4.1.318.1.1.1.2.1.2.0"),
                        TimeTicks.class,
                        TimeOnBattery.kOid,
                        Integer.class,
                        new M11Get<Integer>(0),
                        Integer2SnmpTimeticks.SecondTranslator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsBasicBatteryLastReplaceDate",
                        new OID(".1.3.6.1.4.1.318.1.1.1.2.1.3.0"),
                        OctetString.class,
                        LastBatteryReplacementDate.kOid,
                        Date.class,
                        M11Get.retriever,
                        Date2SnmpString.translator,
                        M11Set.updater,
                        SnmpString2Date.translator,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvBatteryCapacity",
                        new OID(".1.3.6.1.4.1.318.1.1.1.2.2.1.0"),
                        Gauge32.class,
                        BatteryCapacity.kOid,
                        Float.class,
                        M11Get.retriever,
                        Float2SnmpGauge.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvBatteryTemperature",
                        new OID(".1.3.6.1.4.1.318.1.1.1.2.2.2.0"),
                        Gauge32.class,
                        InternalBatteryTemp.kOid,
                        Float.class,
                        M11Get.retriever,
                        Float2SnmpGauge.translator,
                        null,
                        null,
                        NoBuPsValidator.validator),
        new MIBMapEntry("upsAdvBatteryRunTimeRemaining",
                        new OID(".1.3.6.1.4.1.318.1.1.1.2.2.3.0"),
                        TimeTicks.class,
                        RuntimeRemaining.kOid,
                        Integer.class,
                        M11Get.retriever,
                        Integer2SnmpTimeticks.MinuteTranslator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvBatteryReplaceIndicator",
                        new OID(".1.3.6.1.4.1.318.1.1.1.2.2.4.0"),
                        Integer32.class,
                        ReplaceBatteryStatus.kOid,
                        Boolean.class,
                        M11Get.retriever,
                        ReplaceBatteryTranslator.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvBatteryNumOfBattPacks",
                        new OID(".1.3.6.1.4.1.318.1.1.1.2.2.5.0"),
                        Integer32.class,
                        NumberOfBatteryPacks.kOid,
                        Integer.class,
                        new M11Get<Integer>(0),
                        Integer2SnmpInt.translator,
                        null,
                        null,
                        MatrixOnlyValidator.validator),
        new MIBMapEntry("upsAdvBatteryNumOfBadBattPacks",
                        new OID(".1.3.6.1.4.1.318.1.1.1.2.2.6.0"),
                        Integer32.class,
                        NumberOfBadBatteryPacks.kOid,
                        Integer.class,
                        new M11Get<Integer>(0),
                        Integer2SnmpInt.translator,
                        null,
                        null,
                        MatrixOnlyValidator.validator),
        new MIBMapEntry("upsAdvBatteryActualVoltage",
                        new OID(".1.3.6.1.4.1.318.1.1.1.2.2.8.0"),
                        Integer32.class,
                        BatteryVoltage.kOid,
                        Float.class,
                        M11Get.retriever,
                        Float2SnmpInt.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),

// upsInput(3)
        new MIBMapEntry("upsBasicInputPhase",
                        new OID(".1.3.6.1.4.1.318.1.1.1.3.1.1.0"),
                        Integer32.class,
                        null,
                        Integer32.class,
                        new Hardcoded<Integer32>(new Integer32(1)),
                        null,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvInputLineVoltage",
                        new OID(".1.3.6.1.4.1.318.1.1.1.3.2.1.0"),
                        Gauge32.class,
                        InputLineVoltage.kOid,
                        Float.class,
                        M11Get.retriever,
                        Float2SnmpGauge.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvInputMaxLineVoltage",
                        new OID(".1.3.6.1.4.1.318.1.1.1.3.2.2.0"),
                        Gauge32.class,
                        MaximumLineVoltage.kOid,
                        Float.class,
                        M11Get.retriever,
                        Float2SnmpGauge.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvInputMinLineVoltage",
                        new OID(".1.3.6.1.4.1.318.1.1.1.3.2.3.0"),
                        Gauge32.class,
                        MinimumLineVoltage.kOid,
                        Float.class,
                        M11Get.retriever,
                        Float2SnmpGauge.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvInputFrequency",
                        new OID(".1.3.6.1.4.1.318.1.1.1.3.2.4.0"),
                        Gauge32.class,
                        OutputFrequency.kOid,
                        Float.class,
                        M11Get.retriever,
                        Float2SnmpGauge.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),

// upsOutput(4)
        new MIBMapEntry("upsBasicOutputStatus",
                        new OID(".1.3.6.1.4.1.318.1.1.1.4.1.1.0"),
                        Integer32.class,
                        DeviceState.kOid,
                        Vector.class,
                        new M11StateGet(BypassState.kOid, BypassReason.kOid),
                        null,
                        null,
                        null,
                        HardcodedValidator.validator),
        new MIBMapEntry("upsBasicOutputPhase",
                        new OID(".1.3.6.1.4.1.318.1.1.1.4.1.2.0"),
                        Integer32.class,
                        null,
                        Integer32.class,
                        new Hardcoded<Integer32>(new Integer32(1)),
                        null,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvOutputVoltage",
                        new OID(".1.3.6.1.4.1.318.1.1.1.4.2.1.0"),
                        Gauge32.class,
                        OutputLineVoltage.kOid,
                        Float.class,
                        M11Get.retriever,
                        Float2SnmpGauge.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvOutputFrequency",
                        new OID(".1.3.6.1.4.1.318.1.1.1.4.2.2.0"),
                        Gauge32.class,
                        OutputFrequency.kOid,
                        Float.class,
                        M11Get.retriever,
                        Float2SnmpGauge.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvOutputLoad",
                        new OID(".1.3.6.1.4.1.318.1.1.1.4.2.3.0"),
                        Gauge32.class,
                        OutputLineLoad.kOid,
                        Float.class,
                        M11Get.retriever,
                        Float2SnmpGauge.translator,
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvOutputCurrent",
                        new OID(".1.3.6.1.4.1.318.1.1.1.4.2.4.0"),
                        Gauge32.class,
                        null,
                        Float.class,
                        new DataModelRetrievalCurrentAC(),
                        null,
                        null,
                        null,
                        NoBackUpsValidator.validator),


// upsConfig(5)
        new MIBMapEntry("upsBasicConfigNumDevices",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.1.1.0"),
                        Integer32.class,
                        null,
                        Integer32.class,
                        new Hardcoded<Integer32>(new Integer32(0)),
                        null,
                        null,
                        null,
                        null),

        new MIBMapEntry("upsAdvConfigRatedOutputVoltage",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.2.1.0"),
                        Integer32.class,
                        OutputVoltageSelection.kOid,
                        String.class,
                        M11Get.retriever,
                        String2SnmpInt.translator,
                        M11Set.updater,
                        SnmpInt2String.translator,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvConfigHighTransferVolt",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.2.2.0"),
                        Integer32.class,
                        isEnableBypassSupported() ? UpperBypassLimit.kOid : HighTransferVoltage.kOid,
                        String.class,
                        M11Get.retriever,
                        String2SnmpInt.translator,
                        M11Set.updater,
                        SnmpInt2String.translator,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvConfigLowTransferVolt",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.2.3.0"),
                        Integer32.class,
                        isEnableBypassSupported() ? LowerBypassLimit.kOid : LowTransferVoltage.kOid,
                        String.class,
                        M11Get.retriever,
                        String2SnmpInt.translator,
                        M11Set.updater,
                        SnmpInt2String.translator,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvConfigAlarm",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.2.4.0"),
                        Integer32.class,
                        AlarmDelay.kOid,
                        String.class,
                        M11Get.retriever,
                        AlarmDelayTranslator.translator,
                        M11Set.updater,
                        AlarmDelayTranslator.translator,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvConfigAlarmTimer",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.2.5.0"),
                        TimeTicks.class,
                        AlarmDelay.kOid,
                        String.class,
                        M11Get.retriever,
                        AlarmDelayTimeTranslator.translator,
                        M11Set.updater,
                        AlarmDelayTimeTranslator.translator,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvConfigSensitivity",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.2.7.0"),
                        Integer32.class,
                        Sensitivity.kOid,
                        String.class,
                        M11Get.retriever,
                        SensitivityTranslator.translator,
                        M11Set.updater,
                        SensitivityTranslator.translator,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvConfigLowBatteryRunTime",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.2.8.0"),
                        TimeTicks.class,
                        null,
                        String.class,
                        DataModelLowBatteryRuntime.instance,
                        null,
                        DataModelLowBatteryRuntime.instance,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvConfigShutoffDelay",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.2.10.0"),
                        TimeTicks.class,
                        ShutdownDelay.kOid,
                        String.class,
                        M11Get.retriever,
                        new String2SnmpTimeticks(100),
                        new M11Set(),
                        new SnmpTimeticks2String(100, 1),
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvConfigBattExhaustThresh",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.2.14.0"),
                        TimeTicks.class,
                        null,
                        null,
                        new Hardcoded<TimeTicks>(new TimeTicks(0L)),
                        null,
                        null,
                        null,
                        MatrixOnlyValidator.validator),
        new MIBMapEntry("upsAdvConfigPassword",
                        new OID(".1.3.6.1.4.1.318.1.1.1.5.2.15.0"),
                        OctetString.class,
                        null,
                        null,
                        new Hardcoded<OctetString>(new OctetString("")),
                        null,
                        null,
                        null,
                        MatrixOnlyValidator.validator),

// upsControl(6)
        new MIBMapEntry("upsBasicControlConserveBattery",
                        new OID(".1.3.6.1.4.1.318.1.1.1.6.1.1.0"),
                        Integer32.class,
                        ShutdownUPSOnBattery.kOid,
                        String.class,
                        new Hardcoded<Integer32>(new Integer32(1)),
                        null,
                        null,
                        null,
                        null),
        new MIBMapEntry("upsAdvControlFlashAndBeep",
                        new OID(".1.3.6.1.4.1.318.1.1.1.6.2.5.0"),
                        Integer32.class,
                        LightsTest.kOid,
                        String.class,
                        new Hardcoded<Integer32>(new Integer32(1)),
                        null,
                        new M11ConditionalSet(new String("2")),
                        new SnmpInt2String(1),
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvControlTurnOnUPS",
                        new OID(".1.3.6.1.4.1.318.1.1.1.6.2.6.0"),
                        Integer32.class,
                        null,
                        null,
                        new Hardcoded<Integer32>(new Integer32(1)),
                        null,
                        null,
                        null,
                        null),
        new MIBMapEntry("upsAdvControlBypassSwitch",
                        new OID(".1.3.6.1.4.1.318.1.1.1.6.2.7.0"),
                        Integer32.class,
                        null,
                        null,
                        DataModelControlByPass.instance,
                        null,
                        DataModelControlByPass.instance,
                        null,
                        DataModelControlByPass.instance),

// upsTest(7)
        new MIBMapEntry("upsAdvTestDiagnosticSchedule",
                        new OID(".1.3.6.1.4.1.318.1.1.1.7.2.1.0"),
                        Integer32.class,
                        AutomaticBatteryTest.kOid,
                        String.class,
                        M11Get.retriever,
                        AutomaticTestTranslator.translator,
                        M11Set.updater,
                        AutomaticTestTranslator.translator,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvTestLastDiagnosticsDate",
                        new OID(".1.3.6.1.4.1.318.1.1.1.7.2.4.0"),
                        OctetString.class,
                        LastSelfTestDate.kOid,
                        Date.class,
                        M11Get.retriever,
                        new Date2SnmpString(new OctetString("Unknown")),
                        null,
                        null,
                        NoBackUpsValidator.validator),
        new MIBMapEntry("upsAdvTestCalibrationDate",
                        new OID(".1.3.6.1.4.1.318.1.1.1.7.2.7.0"),
                        OctetString.class,
                        LastCalibrationDate.kOid,
                        Date.class,
                        M11Get.retriever,
                        new Date2SnmpString(new OctetString("Unknown")),
                        null,
                        null,
                        NoBackUpsValidator.validator),

// upsComm(8)
        new MIBMapEntry("upsCommStatus",
                        new OID(".1.3.6.1.4.1.318.1.1.1.8.1.0"),
                        Integer32.class,
                        CommunicationStatus.kOid,
                        Integer.class,
                        M11Get.retriever,
                        CommStateTranslator.translator,
                        null,
                        null,
                        HardcodedValidator.validator),

// powerNetSoftware
        new MIBMapEntry("powerNetSoftwareSystem",
                        new OID(".1.3.6.1.4.1.318.1.2.1.1.1.0"),
                        OctetString.class,
                        null,
                        OctetString.class,
                        new Hardcoded<OctetString>(new OctetString(
                        "PowerChute Business Edition Agent, (C) 2001-2023 Example Vendor.")),
                        null,
                        null,
                        null,
                        HardcodedValidator.validator)
    };

    /**
     * Returns the entry whose OID equals the query exactly, comparing every sub-identifier. A
     * prefix or a longer OID never matches. The scan is linear, and if OIDs were duplicated the
     * first entry would win.
     */
    public static MIBMapEntry getMatchingEntry(OID query){
        // Each pass calls query.toIntArray() again and also converts the entry's OID, so a miss
        // converts the query once for every entry in the table before giving up. A null query
        // fails on the first pass with a NullPointerException, because nothing checks for it
        // first. Trailing zeros count: .1.3.6.1.4.1.318.1.1.1.1.1.1 without the final .0 has one
        // fewer element than the upsBasicIdentModel OID, so the arrays differ in length and do not
        // match.
        for(int i = 0; i < mib_map.length; i++){
            // Compares the int arrays rather than the OID objects, so the match depends only on
            // the numeric sub-identifiers.
            if(Arrays.equals(mib_map[i].getOID().toIntArray(), query.toIntArray())){
                // The array element itself is returned rather than a copy. Every caller asking for
                // the same OID gets the same MIBMapEntry object, and any state it holds is shared
                // between those callers. The loop stops here, so entries later in the table are
                // never examined once a match is found.
                return mib_map[i];
            }
        }
        // Unknown OIDs are logged and answered with null, so callers must handle null rather than
        // expect an exception.
        theLogger.warn("No such oid :" + query.toString());
        // The warning is the query's string form appended to a fixed prefix, so the log shows
        // exactly the OID that was asked for. This point is reached for any OID absent from the
        // table, including a parent OID such as .1.3.6.1.4.1.318.1.1.1.2 that only prefixes real
        // entries, and an entry's OID written without its trailing .0.
        return null;
    }

    /**
     * Orders two OIDs lexicographically by sub-identifier. When one is a prefix of the other, the
     * shorter one sorts first. For example, {1,3,6} against {1,3,6,1} gives -1, and {1,3,7}
     * against {1,3,6,1,4} gives 1 because the third element decides the order before length
     * matters. Returns -1, 0 or 1.
     */
    private static int oidCompare(int[] query, int[]against){
        // low ends up as the length of the shorter array once the next line has run. For example,
        // comparing {1,3,6,1,4} with {1,3,7} leaves low at 3, so only the first three positions
        // are checked in the loop.
        int low = query.length;
        // Compares only up to the shorter length so that neither array is indexed past its end.
        if(low > against.length) low = against.length;
        // Walks the shared positions from the first, so an earlier difference outweighs any later
        // one, which is what makes the order lexicographic. Tracing {1,3,6,1,4} against {1,3,7}:
        // indexes 0 and 1 are equal, and index 2 has 6 against 7, so the method returns -1 without
        // ever looking at the lengths.
        for(int i = 0; i < low; i++){
            // Only the direction of the first difference counts, not its size. For example, 318
            // against 1 gives 1, exactly as 2 against 1 does.
            if(query[i] > against[i]) return 1;
            else if(query[i] < against[i]) return -1;
        }
        // Reached only when the common prefix is equal; length then breaks the tie.
        if(query.length > against.length) return 1;
        else if(query.length < against.length) return -1;
        else return 0;
    }

    /**
     * GETNEXT lookup. Returns the first entry strictly after the query that is readable and
     * currently yields a non-null value, so unavailable objects are silently skipped in a walk.
     * Returns null once the query is at or past the last entry, which marks the end of the table.
     */
    public static MIBMapEntry getNextEntry(OID query){
        // Scans from the start of the table on every call, so a full walk over n entries makes
        // roughly n²/2 comparisons. Entries at or before the query fail the < 0 test and are
        // passed over without any retrieval. Trace: a query for upsAdvBatteryNumOfBadBattPacks,
        // .1.3.6.1.4.1.318.1.1.1.2.2.6.0, compares 6 against 8 at the thirteenth sub-identifier of
        // upsAdvBatteryActualVoltage and gets -1, so that entry is the first candidate.
        for(int i = 0; i < mib_map.length; i++){
            // A query that does not match any entry still works. For example,
            // .1.3.6.1.4.1.318.1.1.1.2 returns the first readable entry under upsBattery, because
            // a prefix sorts before everything that extends it.
            if(oidCompare(query.toIntArray(),
                          mib_map[i].getOID().toIntArray()) < 0){
                // Calls retrieve() on each candidate, so a walk reads from the device for every
                // entry it passes over until one returns a value. Skipping on null keeps entries
                // with no data out of the walk instead of returning empty answers.
                if(mib_map[i].isReadable() && mib_map[i].retrieve() != null){
                    // Returning here ends the scan at the first qualifying entry, so a candidate
                    // that is unreadable or whose retrieve() gives null is passed by and the
                    // following entries are tried in order. isReadable() is tested first, and &&
                    // then skips retrieve() for unreadable entries. Any exception thrown by
                    // retrieve() is not caught in this method; it reaches the caller and ends the
                    // lookup.
                    return mib_map[i];
                }
            }
        }
        // Reached when the query sorts at or after the last OID, .1.3.6.1.4.1.318.1.2.1.1.1.0. It
        // is also reached when every entry after the query is unreadable or gives null. A caller
        // cannot tell these cases apart from the return value alone.
        return null;
    }

    /**
     * Reports whether the device feature mask has any of the bits 0x0200, 0x1000, 0x8000 or
     * 0x10000 set. For example, a mask of 0x1200 returns true because 0x0200 is set, while a mask
     * of 0x0100 returns false. The mib_map initializer uses this to choose between the bypass
     * limit OIDs and the transfer voltage OIDs.
     */
    public static boolean isEnableBypassSupported(){
        // The only assignment to true sits inside the try, after the bit test. Every path that
        // skips that assignment, including each exception caught below, therefore reports no
        // support.
        boolean flag = false;
        // The mask is read through the same shared M11Get.retriever that many table entries use,
        // addressed by the feature mask's data model id.
        ObjectId featureMaskOid = UPSFeatureMask.kOid;
        // Any failure reading the mask gives false. That includes a thrown retrieval error, a null
        // result or a result of the wrong type, so the transfer voltage OIDs are chosen by
        // default.
        try{
            // The second argument names the class the result is expected to have, and the cast
            // then relies on it. mib_map's initializer calls this method once for
            // upsAdvConfigHighTransferVolt and again for upsAdvConfigLowTransferVolt. The mask is
            // therefore retrieved twice during class loading, and each entry's choice rests on its
            // own read.
            UPSFeatureData result = (UPSFeatureData) M11Get.retriever.retrieve(featureMaskOid,UPSFeatureData.class);
             // getFeatureMask() is called once for each bit tested; the four tests are combined
             // with OR, so a single set bit is enough.
             if (((result.getFeatureMask()&0x0200) != 0) ||
                 ((result.getFeatureMask() & 0x1000) != 0) ||
                 ((result.getFeatureMask() & 0x10000) != 0)||
                 ((result.getFeatureMask() & 0x8000) != 0)) {
                  // Worked masks: 0x18000 has both 0x8000 and 0x10000 set and gives true. 0x0400,
                  // 0x2000 and 0x4000 each have none of the four bits set and give false, as does
                  // 0.
                  flag = true;
             }
        }
        catch(Exception e){
           // treated as not supported
        }
        // The result is not cached, so each call repeats the retrieval, and a later caller may get
        // a different answer than the one built into mib_map at class load; the table keeps the
        // choice made then. Catching Exception above also keeps a failed read from escaping the
        // static initializer. An uncaught exception there would surface as an
        // ExceptionInInitializerError and leave MIBMap unusable for the rest of the run.
        return flag;
    }

    /**
     * Prints the OID, text name and data model OID of each table entry in table order, which makes
     * it easy to check that the order stays ascending.
     */
    public static void main(String[] args){
        // Iterates in array order, the same order getNextEntry walks, so the listing shows the
        // sequence a walk follows before entries that are unreadable or give null are skipped.
        // Touching mib_map here initializes the class, so running main also performs the feature
        // mask reads.
        for(MIBMapEntry e : mib_map){
            e.getOID();
            // %s prints the word null for a null argument, so an entry without a data model id
            // still gets its own line instead of stopping the listing. Each line ends with \n
            // rather than %n, so it is a bare newline on every platform.
            System.out.printf("%s, %s, %s\n", e.getOID(), e.getTextDescription(), e.getM11Oid());
        }
    }
}
