/*
 * Publishes UPS status, configuration and test values, plus facts about the agent host, over SNMP
 * by pairing fixed object identifiers with translator objects. Construction runs createMO, which
 * first checks the UPS capabilities model and then fills the inherited moMap with one
 * ApcSNMPScalar per scalar OID. It also adds ApcTableVirtual wrappers for the allowed-set and
 * outlet-group tables to the inherited tables list. The values themselves come from the
 * translators each object is given. Five configuration translators are shared between their
 * scalars and the allowed-set table. The static logSet records SNMP set requests in the log and,
 * when one is registered, with the event generator.
 */
package com.meldevo.m11.components.SNMPAgent.Agent;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpPcbeAlarmsTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpPcbeJavaVersionTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpPcbeOSTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpPcbeVersionTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvBatteryActualVoltageTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvBatteryCapacityTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvBatteryNumOfBattPacksTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvBatteryReplaceIndicatorTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvBatteryRunTimeRemainingTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvBatteryTemperatureTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigAlarmTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigHighBypassTransferVoltTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigHighTransferVoltTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigLowBatteryRunTimeTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigLowBypassTransferVoltTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigLowTransferVoltTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigRatedOutputVoltageTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigSensitivityTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigShutoffDelayTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvControlBypassSwitchTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvControlFlashAndBeepTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvIdentDateOfManufactureTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvIdentFirmwareRevisionTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvIdentSerialNumberTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvInputFrequencyTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvInputLineVoltageTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvOutputCurrentTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvOutputFrequencyTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvOutputLoadTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvOutputVoltageTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvTestCalibrationDateTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvTestCalibrationResultsTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvTestDiagnosticScheduleTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvTestDiagnosticsResultsTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvTestDiagnosticsTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvTestLastDiagnosticsDateTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvTestRuntimeCalibrationTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsBasicBatteryLastReplaceDateTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsBasicBatteryStatusTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsBasicBatteryTimeOnBatteryTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsBasicIdentModelTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsBasicIdentNameTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsBasicOutputStatusTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsCommStatusTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsHardCodedTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsOutletGroupTableSizeTranslator;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPData;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPScalar;
import com.meldevo.m11.components.SNMPAgent.Util.ApcTableVirtual;
import com.meldevo.m11.ds.services.http.ServerName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.smi.OID;

/**
 * Subclass of ApcSNMPData whose only contribution is what createMO adds to the inherited moMap and
 * tables. Every OID here is a static constant, so all are initialised when the class loads, before
 * any constructor calls createMO and reads them.
 */
public class PcbeSNMPData extends ApcSNMPData{
    private static final Logger logger = LogManager.getLogger(PcbeSNMPData.class);

    /**
     * Fixed integer published unchanged under pcbeUIProtocol; it is a compile-time constant, not
     * read from any setting at runtime.
     */
    private static final int PCSS_UI_PROTOCOL_HTTPS = 2; 
    /**
     * Fixed port number published unchanged under pcbeHttpsPort; the published value changes only
     * when this constant is edited.
     */
    private static final int PCSS_HTTPS_PORT = 6547;

    //PCBE OID
    public static String pcbeOID = "1.3.6.1.4.1.318.1.2.3";
    /**
     * Built with the same inherited static strToOID helper as the rest, but unlike the scalar OIDs
     * it has no trailing .0 instance suffix.
     */
    public static final OID SystemOID = strToOID("1.3.6.1.4.1.318.1.3.33.1");
        
    // UPS OIDs
    public static final OID upsBasicIdentModel                      = strToOID("1.3.6.1.4.1.318.1.1.1.1.1.1.0");  /* R */
    /**
     * Scalar OIDs end in .0, the SNMP instance suffix for a single-valued object. The R and RW
     * markers are only comments; the access actually granted comes from the MOAccessImpl flag
     * passed for each object in createMO.
     */
    public static final OID upsBasicIdentName                       = strToOID("1.3.6.1.4.1.318.1.1.1.1.1.2.0");  /* RW */
    public static final OID upsAdvIdentFirmwareRevision             = strToOID("1.3.6.1.4.1.318.1.1.1.1.2.1.0");  /* R */
    public static final OID upsAdvIdentDateOfManufacture            = strToOID("1.3.6.1.4.1.318.1.1.1.1.2.2.0");  /* R */
    public static final OID upsAdvIdentSerialNumber                 = strToOID("1.3.6.1.4.1.318.1.1.1.1.2.3.0");  /* R */
        
    /**
     * Basic battery objects sit under the ...2.1 branch and advanced ones under ...2.2. Of these,
     * the last replace date is the only battery value createMO registers as writable.
     */
    public static final OID upsBasicBatteryStatus                   = strToOID("1.3.6.1.4.1.318.1.1.1.2.1.1.0");  /* R */
    public static final OID upsBasicBatteryTimeOnBattery            = strToOID("1.3.6.1.4.1.318.1.1.1.2.1.2.0");  /* R */
    public static final OID upsBasicBatteryLastReplaceDate          = strToOID("1.3.6.1.4.1.318.1.1.1.2.1.3.0");  /* RW */
    public static final OID upsAdvBatteryCapacity                   = strToOID("1.3.6.1.4.1.318.1.1.1.2.2.1.0");  /* R */
    public static final OID upsAdvBatteryTemperature                = strToOID("1.3.6.1.4.1.318.1.1.1.2.2.2.0");  /* R */
    public static final OID upsAdvBatteryRunTimeRemaining           = strToOID("1.3.6.1.4.1.318.1.1.1.2.2.3.0");  /* R */
    public static final OID upsAdvBatteryReplaceIndicator           = strToOID("1.3.6.1.4.1.318.1.1.1.2.2.4.0");  /* R */
    public static final OID upsAdvBatteryNumOfBattPacks             = strToOID("1.3.6.1.4.1.318.1.1.1.2.2.5.0");  /* R */
    public static final OID upsAdvBatteryNumOfBadBattPacks          = strToOID("1.3.6.1.4.1.318.1.1.1.2.2.6.0");
    public static final OID upsAdvBatteryActualVoltage              = strToOID("1.3.6.1.4.1.318.1.1.1.2.2.8.0");  /* R */
                
    public static final OID upsBasicInputPhase                      = strToOID("1.3.6.1.4.1.318.1.1.1.3.1.1.0");  /* R */
    public static final OID upsAdvInputLineVoltage                  = strToOID("1.3.6.1.4.1.318.1.1.1.3.2.1.0");  /* R */
    public static final OID upsAdvInputFrequency                    = strToOID("1.3.6.1.4.1.318.1.1.1.3.2.4.0");  /* R */
                        
    public static final OID upsBasicOutputStatus                    = strToOID("1.3.6.1.4.1.318.1.1.1.4.1.1.0");  /* R */
    public static final OID upsBasicOutputPhase                     = strToOID("1.3.6.1.4.1.318.1.1.1.4.1.2.0");  /* R */
    public static final OID upsAdvOutputVoltage                     = strToOID("1.3.6.1.4.1.318.1.1.1.4.2.1.0");  /* R */
    public static final OID upsAdvOutputFrequency                   = strToOID("1.3.6.1.4.1.318.1.1.1.4.2.2.0");  /* R */
    public static final OID upsAdvOutputCurrent                     = strToOID("1.3.6.1.4.1.318.1.1.1.4.2.4.0");  /* R */
    /**
     * Its final arc .3 is lower than upsAdvOutputCurrent's .4 even though it is declared after it,
     * so in OID order the load object comes first.
     */
    public static final OID upsAdvOutputLoad                        = strToOID("1.3.6.1.4.1.318.1.1.1.4.2.3.0");  /* R */
        
    /**
     * Table entry prefix rather than a scalar, hence no .0. Under the usual SNMP table layout,
     * column and row index arcs follow it for the rows that the allowed-set table supplies through
     * ApcTableVirtual.
     */
    public static final OID advConfigAllowedSetEntryOID             = strToOID("1.3.6.1.4.1.318.1.1.1.5.2.16.1");   /* R */
        
    /**
     * Size scalar for the outlet-group status table; the qualified ApcSNMPData.strToOID is the
     * same inherited helper that the unqualified calls use.
     */
    public static final OID upsOutletGroupStatusTableSizeOID        = ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.12.1.1.0");   /* R */
    /**
     * Entry prefix where createMO mounts an ApcTableVirtual wrapping OutletGroupStatusTable,
     * paired with the size scalar above.
     */
    public static final OID upsOutletGroupStatusOID                 = ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.12.1.2.1");   /* R */
    
    /**
     * Same pattern as the status pair: a size scalar here and the config table's entry prefix
     * next.
     */
    public static final OID upsOutletGroupConfigTableSizeOID        = ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.12.2.1.0");   /* R */
    public static final OID upsOutletGroupConfigOID                 = ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.12.2.2.1");   /* R */
    
    /**
     * All configuration scalars are registered read-write. The rated output, transfer and bypass
     * transfer voltage objects also feed the allowed-set table through shared translator
     * instances.
     */
    public static final OID upsAdvConfigRatedOutputVoltage          = strToOID("1.3.6.1.4.1.318.1.1.1.5.2.1.0");  /* RW */
    public static final OID upsAdvConfigHighTransferVolt            = strToOID("1.3.6.1.4.1.318.1.1.1.5.2.2.0");  /* RW */
    public static final OID upsAdvConfigLowTransferVolt             = strToOID("1.3.6.1.4.1.318.1.1.1.5.2.3.0");  /* RW */
    public static final OID upsAdvConfigAlarm                       = strToOID("1.3.6.1.4.1.318.1.1.1.5.2.4.0");  /* RW */
    public static final OID upsAdvConfigSensitivity                 = strToOID("1.3.6.1.4.1.318.1.1.1.5.2.7.0");  /* RW */
    public static final OID upsAdvConfigLowBatteryRunTime           = strToOID("1.3.6.1.4.1.318.1.1.1.5.2.8.0");  /* RW */
    public static final OID upsAdvConfigShutoffDelay                = strToOID("1.3.6.1.4.1.318.1.1.1.5.2.10.0"); /* RW */
    /**
     * Bypass transfer limits use arcs .70 and .71 of the config branch. Like the normal transfer
     * limits, they share their translators with the allowed-set table.
     */
    public static final OID upsAdvConfigHighBypassTransferVolt      = strToOID("1.3.6.1.4.1.318.1.1.1.5.2.70.0");  /* RW */
    public static final OID upsAdvConfigLowBypassTransferVolt       = strToOID("1.3.6.1.4.1.318.1.1.1.5.2.71.0");  /* RW */
        
    public static final OID upsBasicControlConserveBattery           = strToOID("1.3.6.1.4.1.318.1.1.1.6.1.1.0");
    public static final OID upsAdvControlUpsOff                     = strToOID("1.3.6.1.4.1.318.1.1.1.6.2.1.0");
    public static final OID upsAdvControlRebootUps                  = strToOID("1.3.6.1.4.1.318.1.1.1.6.2.2.0");
    public static final OID upsAdvControlUpsSleep                   = strToOID("1.3.6.1.4.1.318.1.1.1.6.2.3.0");
    public static final OID upsAdvControlSimulatePowerFail          = strToOID("1.3.6.1.4.1.318.1.1.1.6.2.4.0");
    /**
     * Registered in createMO as a read-write Integer scalar; what a write triggers is left to
     * SnmpUpsAdvControlFlashAndBeepTranslator.
     */
    public static final OID upsAdvControlFlashAndBeep               = strToOID("1.3.6.1.4.1.318.1.1.1.6.2.5.0");  /* RW */
    public static final OID upsAdvControlTurnOnUPS                  = strToOID("1.3.6.1.4.1.318.1.1.1.6.2.6.0");
    public static final OID upsAdvControlBypassSwitch               = strToOID("1.3.6.1.4.1.318.1.1.1.6.2.7.0");  /* RW */
        
    public static final OID upsAdvTestDiagnosticSchedule            = strToOID("1.3.6.1.4.1.318.1.1.1.7.2.1.0");  /* RW */
    public static final OID upsAdvTestDiagnostics                   = strToOID("1.3.6.1.4.1.318.1.1.1.7.2.2.0");  /* RW */
    public static final OID upsAdvTestDiagnosticsResults            = strToOID("1.3.6.1.4.1.318.1.1.1.7.2.3.0");  /* R */
    public static final OID upsAdvTestLastDiagnosticsDate           = strToOID("1.3.6.1.4.1.318.1.1.1.7.2.4.0");  /* R */
    public static final OID upsAdvTestRuntimeCalibration            = strToOID("1.3.6.1.4.1.318.1.1.1.7.2.5.0");  /* RW */
    public static final OID upsAdvTestCalibrationResults            = strToOID("1.3.6.1.4.1.318.1.1.1.7.2.6.0");  /* R */
    public static final OID upsAdvTestCalibrationDate               = strToOID("1.3.6.1.4.1.318.1.1.1.7.2.7.0");  /* R */
        
    public static final OID upsCommStatus                           = strToOID("1.3.6.1.4.1.318.1.1.1.8.1.0");  /* R */
        
    /**
     * Served by SnmpUpsHardCodedTranslator with a fixed descriptive string given in createMO, so
     * its value changes only by editing that literal.
     */
    public static final OID powerNetSoftwareSystem                  = strToOID("1.3.6.1.4.1.318.1.2.1.1.1.0");  /* R */



    /**
     * Agent host objects. The host name, UI protocol and HTTPS port are fixed when createMO runs,
     * while version, OS and Java version each get a dedicated translator.
     */
    public static final OID pcbehostname                = strToOID("1.3.6.1.4.1.318.1.2.4.1.1.0");   //read
    public static final OID pcbeVersion                 = strToOID("1.3.6.1.4.1.318.1.2.4.1.2.0");   //read
    public static final OID pcbeOS                      = strToOID("1.3.6.1.4.1.318.1.2.4.1.3.0");   //read
    public static final OID pcbeJavaVersion             = strToOID("1.3.6.1.4.1.318.1.2.4.1.4.0");   //read
    public static final OID pcbeUIProtocol              = strToOID("1.3.6.1.4.1.318.1.2.4.1.5.0");   //read
    public static final OID pcbeHttpsPort               = strToOID("1.3.6.1.4.1.318.1.2.4.1.7.0");   //read
    public static final OID pcbeCriticalFlag            = strToOID("1.3.6.1.4.1.318.1.2.4.6.1.0");   //read
    public static final OID pcbeCriticalCause           = strToOID("1.3.6.1.4.1.318.1.2.4.6.2.0");   //read
    public static final OID pcbeComsLostFlag            = strToOID("1.3.6.1.4.1.318.1.2.4.6.3.0");   //read
    public static final OID pcbeUpdateAvailableFlag     = strToOID("1.3.6.1.4.1.318.1.2.4.6.5.0");   //read
    /**
     * Carries no access marker like its neighbours, but createMO registers it read-only like the
     * rest of this group.
     */
    public static final OID pcbeUpdateDesc              = strToOID("1.3.6.1.4.1.318.1.2.4.6.6.0"); 

    /**
     * Runs createMO at once, so every scalar and table exists when construction returns. The
     * ApcSNMPData constructor has already completed by then, so the inherited moMap and tables are
     * filled only after the superclass has set up its state.
     */
    public PcbeSNMPData( MOFactory moFactory ){
        createMO(moFactory);
    }

    /**
     * Registers objects in a fixed order: the capability check, UPS scalars grouped by MIB branch,
     * the shared configuration translators and the allowed-set table, the outlet-group size
     * scalars and tables, and last the agent host objects.
     */
    @Override
    protected void createMO(MOFactory moFactory) {
        logger.debug("createMO");

        // Back-UPS devices expose no objects here
        IUPSCapabilities iUPScaps = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
        // A null capabilities model counts as a non-matching one. The early return is taken only
        // when the model exists and isBackUPS() reports true; in every other case the full set
        // below is registered.
        if ((null != iUPScaps) && iUPScaps.isBackUPS())
        {
            // Returning here leaves moMap and tables without any of this method's entries. The
            // check is made each time createMO runs, which in this class happens only from the
            // constructor.
            return;
        }

        // Each entry is keyed by the same OID the scalar is built with, so the map key and the
        // object's own identifier agree. Copying a line and changing only one of the two would
        // break that pairing.
        moMap.put(upsBasicIdentModel,                   new ApcSNMPScalar<String>(upsBasicIdentModel,                   MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsBasicIdentModelTranslator()));
        moMap.put(upsBasicIdentName,                    new ApcSNMPScalar<String>(upsBasicIdentName,                    MOAccessImpl.ACCESS_READ_WRITE, new SnmpUpsBasicIdentNameTranslator()));
        moMap.put(upsAdvIdentFirmwareRevision,          new ApcSNMPScalar<String>(upsAdvIdentFirmwareRevision,          MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvIdentFirmwareRevisionTranslator()));            
        moMap.put(upsAdvIdentDateOfManufacture,         new ApcSNMPScalar<String>(upsAdvIdentDateOfManufacture,         MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvIdentDateOfManufactureTranslator()));
        moMap.put(upsAdvIdentSerialNumber,              new ApcSNMPScalar<String>(upsAdvIdentSerialNumber,              MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvIdentSerialNumberTranslator()));

        moMap.put(upsBasicBatteryStatus,                new ApcSNMPScalar<Integer>(upsBasicBatteryStatus,                MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsBasicBatteryStatusTranslator()));
        moMap.put(upsBasicBatteryTimeOnBattery,         new ApcSNMPScalar<Integer>(upsBasicBatteryTimeOnBattery,         MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsBasicBatteryTimeOnBatteryTranslator()));
        moMap.put(upsBasicBatteryLastReplaceDate,       new ApcSNMPScalar<String>(upsBasicBatteryLastReplaceDate,       MOAccessImpl.ACCESS_READ_WRITE, new SnmpUpsBasicBatteryLastReplaceDateTranslator()));
        moMap.put(upsAdvBatteryCapacity,                new ApcSNMPScalar<Integer>(upsAdvBatteryCapacity,                MOAccessImpl.ACCESS_READ_ONLY,    new SnmpUpsAdvBatteryCapacityTranslator()));
        moMap.put(upsAdvBatteryTemperature,             new ApcSNMPScalar<Integer>(upsAdvBatteryTemperature,             MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvBatteryTemperatureTranslator()));
        moMap.put(upsAdvBatteryRunTimeRemaining,        new ApcSNMPScalar<Integer>(upsAdvBatteryRunTimeRemaining,        MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvBatteryRunTimeRemainingTranslator()));
        moMap.put(upsAdvBatteryReplaceIndicator,        new ApcSNMPScalar<Integer>(upsAdvBatteryReplaceIndicator,        MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvBatteryReplaceIndicatorTranslator()));
        moMap.put(upsAdvBatteryNumOfBattPacks,          new ApcSNMPScalar<Integer>(upsAdvBatteryNumOfBattPacks,          MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvBatteryNumOfBattPacksTranslator()));
        moMap.put(upsAdvBatteryActualVoltage,           new ApcSNMPScalar<Integer>(upsAdvBatteryActualVoltage,           MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvBatteryActualVoltageTranslator()));

        // Phase is not read from UPS data: SnmpUpsHardCodedTranslator is given the constant 1 in
        // place of a data-backed translator.
        moMap.put(upsBasicInputPhase,                   new ApcSNMPScalar<Integer>(upsBasicInputPhase,                   MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsHardCodedTranslator(1)));
        moMap.put(upsAdvInputLineVoltage,               new ApcSNMPScalar<Integer>(upsAdvInputLineVoltage,               MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvInputLineVoltageTranslator()));
        moMap.put(upsAdvInputFrequency,                 new ApcSNMPScalar<Integer>(upsAdvInputFrequency,                 MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvInputFrequencyTranslator()));

        moMap.put(upsBasicOutputStatus,                 new ApcSNMPScalar<Integer>(upsBasicOutputStatus,                 MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsBasicOutputStatusTranslator()));
        // Same constant 1 as the input phase object.
        moMap.put(upsBasicOutputPhase,                  new ApcSNMPScalar<Integer>(upsBasicOutputPhase,                  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsHardCodedTranslator(1))); 
        moMap.put(upsAdvOutputVoltage,                  new ApcSNMPScalar<Integer>(upsAdvOutputVoltage,                  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvOutputVoltageTranslator()));
        moMap.put(upsAdvOutputFrequency,                new ApcSNMPScalar<Integer>(upsAdvOutputFrequency,                MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvOutputFrequencyTranslator()));
        moMap.put(upsAdvOutputCurrent,                  new ApcSNMPScalar<Integer>(upsAdvOutputCurrent,                  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvOutputCurrentTranslator()));
        moMap.put(upsAdvOutputLoad,                     new ApcSNMPScalar<Integer>(upsAdvOutputLoad,                     MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvOutputLoadTranslator()));

        // Kept in a local because this one instance goes both to this scalar and to
        // UPSAdvConfigAllowedSetTable below, so both work through the same translator object.
        SnmpUpsAdvConfigRatedOutputVoltageTranslator ratedOutputVoltageTranslator = new SnmpUpsAdvConfigRatedOutputVoltageTranslator(); 
        moMap.put(upsAdvConfigRatedOutputVoltage,       new ApcSNMPScalar<Integer>(upsAdvConfigRatedOutputVoltage,       MOAccessImpl.ACCESS_READ_WRITE, ratedOutputVoltageTranslator));

        // Shared with the allowed-set table in the same way as the rated output voltage
        // translator.
        SnmpUpsAdvConfigHighTransferVoltTranslator highTransferVoltTranslator = new SnmpUpsAdvConfigHighTransferVoltTranslator();
        moMap.put(upsAdvConfigHighTransferVolt,         new ApcSNMPScalar<Integer>(upsAdvConfigHighTransferVolt,         MOAccessImpl.ACCESS_READ_WRITE, highTransferVoltTranslator));

        // Also shared with the allowed-set table.
        SnmpUpsAdvConfigLowTransferVoltTranslator lowTransferVoltTranslator = new SnmpUpsAdvConfigLowTransferVoltTranslator();
        moMap.put(upsAdvConfigLowTransferVolt,          new ApcSNMPScalar<Integer>(upsAdvConfigLowTransferVolt,          MOAccessImpl.ACCESS_READ_WRITE, lowTransferVoltTranslator));

        // These four configuration scalars get translators created inline because nothing else
        // references them.
        moMap.put(upsAdvConfigAlarm,                    new ApcSNMPScalar<Integer>(upsAdvConfigAlarm,                    MOAccessImpl.ACCESS_READ_WRITE, new SnmpUpsAdvConfigAlarmTranslator()));
        moMap.put(upsAdvConfigSensitivity,              new ApcSNMPScalar<Integer>(upsAdvConfigSensitivity,              MOAccessImpl.ACCESS_READ_WRITE, new SnmpUpsAdvConfigSensitivityTranslator()));
        moMap.put(upsAdvConfigLowBatteryRunTime,        new ApcSNMPScalar<Integer>(upsAdvConfigLowBatteryRunTime,        MOAccessImpl.ACCESS_READ_WRITE, new SnmpUpsAdvConfigLowBatteryRunTimeTranslator()));
        moMap.put(upsAdvConfigShutoffDelay,             new ApcSNMPScalar<Integer>(upsAdvConfigShutoffDelay,             MOAccessImpl.ACCESS_READ_WRITE, new SnmpUpsAdvConfigShutoffDelayTranslator()));

        // Shared with the allowed-set table. It must exist before the table constructor runs,
        // because that constructor takes all five shared translators.
        SnmpUpsAdvConfigHighBypassTransferVoltTranslator highBypassTransferVoltTranslator = new SnmpUpsAdvConfigHighBypassTransferVoltTranslator();
        moMap.put(upsAdvConfigHighBypassTransferVolt,        new ApcSNMPScalar<Integer>(upsAdvConfigHighBypassTransferVolt,        MOAccessImpl.ACCESS_READ_WRITE, highBypassTransferVoltTranslator));

        SnmpUpsAdvConfigLowBypassTransferVoltTranslator lowBypassTransferVoltTranslator = new SnmpUpsAdvConfigLowBypassTransferVoltTranslator();
        moMap.put(upsAdvConfigLowBypassTransferVolt,         new ApcSNMPScalar<Integer>(upsAdvConfigLowBypassTransferVolt,         MOAccessImpl.ACCESS_READ_WRITE, lowBypassTransferVoltTranslator));
        
        moMap.put(upsAdvControlFlashAndBeep,            new ApcSNMPScalar<Integer>(upsAdvControlFlashAndBeep,            MOAccessImpl.ACCESS_READ_WRITE,new SnmpUpsAdvControlFlashAndBeepTranslator()));
        moMap.put(upsAdvControlBypassSwitch,            new ApcSNMPScalar<Integer>(upsAdvControlBypassSwitch,            MOAccessImpl.ACCESS_READ_WRITE,new SnmpUpsAdvControlBypassSwitchTranslator()));

        moMap.put(upsAdvTestDiagnosticSchedule,         new ApcSNMPScalar<Integer>(upsAdvTestDiagnosticSchedule,         MOAccessImpl.ACCESS_READ_WRITE, new SnmpUpsAdvTestDiagnosticScheduleTranslator()));
        // Uses a Void type argument where the neighbouring test objects use Integer or String, yet
        // it is still registered read-write.
        moMap.put(upsAdvTestDiagnostics,                new ApcSNMPScalar<Void>(upsAdvTestDiagnostics,                   MOAccessImpl.ACCESS_READ_WRITE, new SnmpUpsAdvTestDiagnosticsTranslator()));
        moMap.put(upsAdvTestDiagnosticsResults,         new ApcSNMPScalar<Integer>(upsAdvTestDiagnosticsResults,         MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvTestDiagnosticsResultsTranslator()));
        moMap.put(upsAdvTestLastDiagnosticsDate,        new ApcSNMPScalar<String>(upsAdvTestLastDiagnosticsDate,        MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvTestLastDiagnosticsDateTranslator()));
        moMap.put(upsAdvTestRuntimeCalibration,         new ApcSNMPScalar<Integer>(upsAdvTestRuntimeCalibration,         MOAccessImpl.ACCESS_READ_WRITE, new SnmpUpsAdvTestRuntimeCalibrationTranslator()));
        moMap.put(upsAdvTestCalibrationResults,         new ApcSNMPScalar<Integer>(upsAdvTestCalibrationResults,         MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvTestCalibrationResultsTranslator()));
        moMap.put(upsAdvTestCalibrationDate,            new ApcSNMPScalar<String>(upsAdvTestCalibrationDate,            MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsAdvTestCalibrationDateTranslator()));

        moMap.put(upsCommStatus,                        new ApcSNMPScalar<Integer>(upsCommStatus,                        MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsCommStatusTranslator())); 
        
        // The false argument is passed to SnmpUpsHardCodedTranslator unchanged, as it is for the
        // host name, protocol and port constants below.
        moMap.put(powerNetSoftwareSystem,               new ApcSNMPScalar<String>(powerNetSoftwareSystem,               MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsHardCodedTranslator("PowerChute Business Edition Agent, (C) 2001-2026 Schneider Electric.", false)));

        // Takes the five shared translators by position: high transfer, low transfer, rated
        // output, high bypass, low bypass. This differs from the order they were created in, so
        // any reordering must be checked against the table constructor's parameters.
        UPSAdvConfigAllowedSetTable advTable = new UPSAdvConfigAllowedSetTable(
                highTransferVoltTranslator,
                lowTransferVoltTranslator,
                ratedOutputVoltageTranslator,
                highBypassTransferVoltTranslator,
                lowBypassTransferVoltTranslator 
                );
        // The table is mounted at its entry prefix through ApcTableVirtual. It goes into the
        // inherited tables list, not moMap, which in this method receives only scalars.
        tables.add(new ApcTableVirtual(advConfigAllowedSetEntryOID,advTable));
        
        // Each outlet-group table gets its own size scalar with a separate
        // SnmpUpsOutletGroupTableSizeTranslator instance; both size objects use the same
        // translator class.
        moMap.put(upsOutletGroupStatusTableSizeOID,new ApcSNMPScalar<Integer>(upsOutletGroupStatusTableSizeOID, MOAccessImpl.ACCESS_READ_ONLY, new SnmpUpsOutletGroupTableSizeTranslator()));
        tables.add(new ApcTableVirtual(upsOutletGroupStatusOID,new OutletGroupStatusTable()));

        moMap.put(upsOutletGroupConfigTableSizeOID,new ApcSNMPScalar<Integer>(upsOutletGroupConfigTableSizeOID, MOAccessImpl.ACCESS_READ_ONLY, new SnmpUpsOutletGroupTableSizeTranslator()));
        // Mounted at its own entry prefix with its own OutletGroupConfigTable instance,
        // independent of the status table.
        tables.add(new ApcTableVirtual(upsOutletGroupConfigOID,new OutletGroupConfigTable()));


        // The host name is read from ServerName once, while createMO runs, and handed to the
        // hard-coded translator. The value passed in is fixed at that moment.
        moMap.put(pcbehostname,                          new ApcSNMPScalar<String>(pcbehostname,  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsHardCodedTranslator(ServerName.getInstance().getName(), false)));
        // The diamond form lets the compiler infer the scalar's value type from the constructor
        // arguments rather than naming it here.
        moMap.put(pcbeVersion,                          new ApcSNMPScalar<>(pcbeVersion,  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpPcbeVersionTranslator()));
        moMap.put(pcbeOS,                               new ApcSNMPScalar<>(pcbeOS,  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpPcbeOSTranslator()));
        moMap.put(pcbeJavaVersion,                      new ApcSNMPScalar<>(pcbeJavaVersion,  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpPcbeJavaVersionTranslator()));
        // Protocol and port come from the class constants, not from the running server's settings.
        moMap.put(pcbeUIProtocol,                       new ApcSNMPScalar<Integer>(pcbeUIProtocol,  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsHardCodedTranslator(PCSS_UI_PROTOCOL_HTTPS,false)));
        moMap.put(pcbeHttpsPort,                        new ApcSNMPScalar<Integer>(pcbeHttpsPort,  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpUpsHardCodedTranslator(PCSS_HTTPS_PORT,false)));
        // Five separate SnmpPcbeAlarmsTranslator instances serve this group. Each is built with
        // the OID it serves, so one class covers flags and text alike.
        moMap.put(pcbeCriticalFlag,                     new ApcSNMPScalar<Integer>(pcbeCriticalFlag,  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpPcbeAlarmsTranslator(pcbeCriticalFlag)));
        moMap.put(pcbeCriticalCause,                    new ApcSNMPScalar<String>(pcbeCriticalCause,  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpPcbeAlarmsTranslator(pcbeCriticalCause)));
        moMap.put(pcbeComsLostFlag,                     new ApcSNMPScalar<Integer>(pcbeComsLostFlag,  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpPcbeAlarmsTranslator(pcbeComsLostFlag)));
        moMap.put(pcbeUpdateAvailableFlag,              new ApcSNMPScalar<Integer>(pcbeUpdateAvailableFlag,  MOAccessImpl.ACCESS_READ_ONLY,  new SnmpPcbeAlarmsTranslator(pcbeUpdateAvailableFlag)));
        moMap.put(pcbeUpdateDesc,                       new ApcSNMPScalar<String>(pcbeUpdateDesc, MOAccessImpl.ACCESS_READ_ONLY,  new SnmpPcbeAlarmsTranslator(pcbeUpdateDesc)));

  }

    /**
     * Static and synchronized on the class, so set notifications arriving on different threads are
     * handled one at a time. remoteAddress must not be null, because indexOf on it would throw
     * NullPointerException.
     */
    public static synchronized void logSet(String oid, String value, String userName, String remoteAddress) {
        // This plain log line carries only the OID and the new value; the user name and address go
        // into the event data built below.
        logger.info("SNMPSet {} to {}", oid, value);
        // Only the part before the first slash is kept: input of the form A/161 becomes A. With no
        // slash the string is used unchanged, and a leading slash leaves an empty string.
        int pos = remoteAddress.indexOf("/");
        if (pos != -1)
        {
            remoteAddress = remoteAddress.substring(0, pos);
        }
        // Event key handed to logText together with the data array. The array's order (user,
        // address, OID, value) is positional, so reordering it changes which value sits at each
        // position.
        String msg = "SNMP.Set";
        Object[] msgData = new Object[] {userName, remoteAddress, oid, value};
        
        // Looked up from the registry on every call, not cached, so a generator registered after
        // this class was built is still used.
        IEventGenerator iEventGenerator = (IEventGenerator)DataModelRegistry.getDataModel(IEventGenerator.class);
        // A missing generator does not reach the caller: the set is still recorded in the log at
        // error level and the method returns normally.
        if(iEventGenerator == null){
        	logger.error("Cannot retrieve Event Generator data model: {}:{}", msg, msgData);
        }
        else{
        	iEventGenerator.logText(msg, msgData);
        }
    }
}
