/*
 * Exposes UPS and host status as SNMP managed objects and carries SNMP sets into the device data
 * model. createMO registers read-only and read-write scalars and three virtual tables, each scalar
 * built with a reference to this object, which supplies values through getValue and takes writes
 * through validateValue and then setValue. getValue answers some OIDs itself, from data-model
 * interfaces, the trap generator's map of active traps or fixed values, and passes every other OID
 * to doM11Get, which finds the MIBMap entry and translates its data into an SNMP variable. Sets
 * are split the same way: special OIDs are handled in place, the rest are translated and written
 * through their MIBMap entry, and each completed write is recorded by logSet as an event. Lookup
 * and conversion failures are kept in one static last-error code shared by all instances.
 */
package com.meldevo.m11.components.SNMPAgent.Agent;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.SNMPAgent.MIBMap;
import com.meldevo.m11.components.SNMPAgent.MIBMapEntry;
import com.meldevo.m11.components.SNMPAgent.Translators.DataModelControlByPass;
import com.meldevo.m11.components.SNMPAgent.Translators.DataModelHighTransferVolt;
import com.meldevo.m11.components.SNMPAgent.Translators.DataModelLowBatteryRuntime;
import com.meldevo.m11.components.SNMPAgent.Translators.DataModelLowTransferVolt;
import com.meldevo.m11.components.SNMPAgent.Translators.DataModelShutOffDelay;
import com.meldevo.m11.components.SNMPAgent.Translators.M11AvailableValues;
import com.meldevo.m11.components.SNMPAgent.UPSAdvConfigAllowedSetTable;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPData;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPScalar;
import com.meldevo.m11.components.SNMPAgent.Util.ApcTableVirtual;
import com.meldevo.m11.components.picard.ProductVersion;
import com.meldevo.m11.components.webserver.html.apc.ApcServerName;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

/**
 * This class provides the handling for loading Management
 * Objects(MO's), and handling storing and retrieving of MIB data
 * stored in those objects.
 */
public class  PcbeSNMPData extends ApcSNMPData
{
    /**
     * Static because the static helpers doM11Get, setLastError and logSet log through it as well
     * as the instance methods.
     */
    private static final Logger
        logger = LogManager.getLogger(PcbeSNMPData.class);

    /************************************************************************
     * Some Constants
     ************************************************************************/

    private static int theLastError = 12;

    private static final String kResourceFile = "com.meldevo.m11.components.picard.EventFormatters.I18N.event";


    /************************************************************************
     * The PCBE object ID
     ************************************************************************/
    public static String pcbeOID = "1.3.6.1.4.1.318.1.2.3";

    /************************************************************************
     * System OID list
     *
     */
    // System MIBs
    public static final OID SystemOID =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.3.33.1");

    /************************************************************************
     * UPS MIBS (Identification)
     *
     */
    // Basic identification
    public static final OID upsBasicIdentModel =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.1.1.1.0");
    public static final OID upsBasicIdentName =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.1.1.2.0");

    // Advanced identification
    public static final OID upsAdvIdentFirmwareRevision =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.1.2.1.0");
    public static final OID upsAdvIdentDateOfManufacture =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.1.2.2.0");
    public static final OID upsAdvIdentSerialNumber =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.1.2.3.0");


    /************************************************************************
     * UPS MIBS (Battery)
     *
     */
    // Basic Battery Mibs
    public static final OID upsBasicBatteryStatus =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.2.1.1.0");
    public static final OID upsBasicBatteryTimeOnBattery =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.2.1.2.0");
    public static final OID upsBasicBatteryLastReplaceDate =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.2.1.3.0");

    // Advanced Battery Mibs
    public static final OID upsAdvBatteryCapacity =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.2.2.1.0");
    public static final OID upsAdvBatteryTemperature =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.2.2.2.0");
    public static final OID upsAdvBatteryRunTimeRemaining =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.2.2.3.0");
    /**
     * Not read through MIBMap: getValue derives it from IBatterySystem, reporting 2 when a
     * replacement is required and 1 otherwise or when the state cannot be read.
     */
    public static final OID upsAdvBatteryReplaceIndicator =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.2.2.4.0");
    /**
     * Answered by getValue from the external battery pack count of IBatterySystem, with 0 when the
     * model is missing or the count cannot be read.
     */
    public static final OID upsAdvBatteryNumOfBattPacks =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.2.2.5.0");
    public static final OID upsAdvBatteryNumOfBadBattPacks =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.2.2.6.0");
    public static final OID upsAdvBatteryActualVoltage =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.2.2.8.0");


    /************************************************************************
     * UPS MIBS (Input)
     *
     */
    public static final OID upsBasicInputPhase =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.3.1.1.0");
    
    // Advanced Input Mibs
    public static final OID upsAdvInputLineVoltage =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.3.2.1.0");
    public static final OID upsAdvInputFrequency =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.3.2.4.0");


    /************************************************************************
     * UPS MIBS (Output)
     *
     */
    public static final OID upsBasicOutputStatus =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.4.1.1.0");
    public static final OID upsBasicOutputPhase =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.4.1.2.0");

    // Advanced Output Mibs
    public static final OID upsAdvOutputVoltage =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.4.2.1.0");
    public static final OID upsAdvOutputFrequency =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.4.2.2.0");
    public static final OID upsAdvOutputCurrent =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.4.2.4.0");
    public static final OID upsAdvOutputLoad =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.4.2.3.0");

    /************************************************************************
     * UPS MIBS (Configuration)
     *
     */
    public static final OID advConfigAllowedSetEntryOID =
        	ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.5.2.16.1");

    /**
     * Scalar that getValue answers with the number of outlet groups from IOutletSystem, or 0 when
     * that model is missing or throws.
     */
    public static final OID upsOutletGroupStatusTableSizeOID =
    	    ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.12.1.1.0");
    /**
     * Row root of the virtual outlet group status table added in createMO; it ends in .1 because
     * it names a table entry rather than a scalar instance ending in .0.
     */
    public static final OID upsOutletGroupStatusOID =
    	    ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.12.1.2.1");

    /**
     * Answered with the same outlet group count as the status table size, since getValue handles
     * both size OIDs in one branch.
     */
    public static final OID upsOutletGroupConfigTableSizeOID =
        	ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.12.2.1.0");
    /**
     * Row root of the virtual outlet group configuration table added in createMO.
     */
    public static final OID upsOutletGroupConfigOID =
    	    ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.12.2.2.1");

    // Advanced Configuration Mibs
    public static final OID upsAdvConfigRatedOutputVoltage =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.5.2.1.0");
    /**
     * Writes to this OID and to the low transfer voltage are checked by the
     * DataModelHighTransferVolt and DataModelLowTransferVolt translator singletons in
     * validateValue.
     */
    public static final OID upsAdvConfigHighTransferVolt =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.5.2.2.0");
    public static final OID upsAdvConfigLowTransferVolt =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.5.2.3.0");
    public static final OID upsAdvConfigAlarm =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.5.2.4.0");
    public static final OID upsAdvConfigSensitivity =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.5.2.7.0");
    /**
     * Checked by DataModelLowBatteryRuntime in validateValue; the write itself takes the generic
     * MIBMap path in setValue.
     */
    public static final OID upsAdvConfigLowBatteryRunTime =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.5.2.8.0");
    /**
     * Checked by DataModelShutOffDelay, then written by setValue to IOSShutdown as seconds rather
     * than through MIBMap.
     */
    public static final OID upsAdvConfigShutoffDelay =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.5.2.10.0");
    public static final OID upsAdvConfigSetEEPROMDefaults =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.5.2.12.0");

    /************************************************************************
     * UPS MIBS (Control)
     *
     */
    public static final OID upsBasicControlConserveBattery =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.6.1.1.0");

    // Advanced Control Mibs
    public static final OID upsAdvControlUpsOff =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.6.2.1.0");
    public static final OID upsAdvControlRebootUps =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.6.2.2.0");
    public static final OID upsAdvControlUpsSleep =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.6.2.3.0");
    public static final OID upsAdvControlSimulatePowerFail =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.6.2.4.0");
    public static final OID upsAdvControlFlashAndBeep =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.6.2.5.0");
    public static final OID upsAdvControlTurnOnUPS =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.6.2.6.0");
    /**
     * Sets are checked by DataModelControlByPass; the write then takes the generic MIBMap path in
     * setValue.
     */
    public static final OID upsAdvControlBypassSwitch =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.6.2.7.0");


    /************************************************************************
     * UPS MIBS (Test)
     *
     */
    public static final OID upsAdvTestDiagnosticSchedule =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.7.2.1.0");
    /**
     * Reads always return 1 from getValue; a set of 2 starts the battery replacement test through
     * IBatterySystem.
     */
    public static final OID upsAdvTestDiagnostics =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.7.2.2.0");
    public static final OID upsAdvTestDiagnosticsResults =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.7.2.3.0");
    public static final OID upsAdvTestLastDiagnosticsDate =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.7.2.4.0");
    /**
     * Reads always return 1; a set of 2 starts and a set of 3 aborts runtime calibration, and
     * validateValue rejects sets when capabilities are missing or the unit is a medium offer.
     */
    public static final OID upsAdvTestRuntimeCalibration =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.7.2.5.0");
    public static final OID upsAdvTestCalibrationResults =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.7.2.6.0");
    public static final OID upsAdvTestCalibrationDate =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.7.2.7.0");

    /************************************************************************
     * UPS MIBS (Comm)
     *
     */
    public static final OID upsCommStatus =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.1.1.8.1.0");

    /************************************************************************
     * PowerNet MIB
     *
     */
    public static final OID powerNetSoftwareSystem =
            ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.1.1.1.0");


    /************************************************************************
     * PCBE MIB (Events)
     *
     */

    public static final OID pcbehostname =
        	ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.1.1.0");
    /**
     * The host, version, OS, Java, protocol and port scalars are all answered directly in
     * getValue, never through MIBMap.
     */
    public static final OID pcbeVersion =
        	ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.1.2.0");
    public static final OID pcbeOS =
    		ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.1.3.0");
    public static final OID pcbeJavaVersion =
    		ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.1.4.0");
    public static final OID pcbeUIProtocol =
    		ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.1.5.0");
    public static final OID pcbeHttpsPort =
        	ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.1.7.0");

    /**
     * Flag OIDs report 1 while the matching trap is in the trap generator's active map and 2
     * otherwise; getTrapOID links each flag to its trap OID.
     */
    public static final OID pcbeCriticalFlag =
        	ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.6.1.0");
    /**
     * Returns the message text of the active critical-event trap, or an empty string when that
     * trap is not active.
     */
    public static final OID pcbeCriticalCause =
        	ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.6.2.0");

    public static final OID pcbeComsLostFlag =
        	ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.6.3.0");

    public static final OID pcbeUpdateAvailableFlag =
	    	ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.6.5.0");
    /**
     * Returns the message of the active update-available trap, sharing its trap OID with
     * pcbeUpdateAvailableFlag.
     */
    public static final OID pcbeUpdateDesc =
	    	ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.2.4.6.6.0");


    /**
     * Objects are registered during construction, so the instance is fully populated once the
     * constructor returns.
     */
    public PcbeSNMPData(MOFactory theFactory, IDataSource theDataSource,
                    	IPermanentStorage theStorage)
    {
        // createMO writes into the inherited moMap and tables, so it runs after the base
        // constructor.
        super();

        // Register the MOs with the agent.
        createMO(theFactory);
    }

    /**
     * Stubbed.
     */
    public void setDataSource(IDataSource theDataSource)
    {
    }


    /**
     * This method loads all the MIB object instances to the agent for later use.
     */
    @Override
    protected void createMO(MOFactory theFactory)
    {
        // Capabilities are read once, at registration; when the capabilities model is not yet
        // available (null) every object is registered, and when it reports a BackUPS nothing is,
        // not even the PCBE host scalars.
        logger.debug( "createMO");
        // load all supported ups models to be send by the agent

        IUPSCapabilities
            upsCaps = DataModelRegistry.getDataModel(IUPSCapabilities.class);

        // Only if the UPS is NOT a BackUPS are the MOs created.
        // Otherwise no MO is added.
        if ((null == upsCaps) || (! upsCaps.isBackUPS() ))
        {
            //  UPS basic identification
            moMap.put(upsBasicIdentModel,
                    new ApcSNMPScalar(upsBasicIdentModel,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
            // Read-write with no special case in setValue, so a write goes through the generic
            // MIBMap translate-and-update path.
            moMap.put(upsBasicIdentName,
                    new ApcSNMPScalar(upsBasicIdentName,
                                    MOAccessImpl.ACCESS_READ_WRITE, this));
        

        // UPS advanced identification
        moMap.put(upsAdvIdentFirmwareRevision,
                    new ApcSNMPScalar(upsAdvIdentFirmwareRevision,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvIdentDateOfManufacture,
                    new ApcSNMPScalar(upsAdvIdentDateOfManufacture,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvIdentSerialNumber,
                    new ApcSNMPScalar(upsAdvIdentSerialNumber,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));


        // UPS basic battery
        moMap.put(upsBasicBatteryStatus,
                    new ApcSNMPScalar(upsBasicBatteryStatus,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsBasicBatteryTimeOnBattery,
                    new ApcSNMPScalar(upsBasicBatteryTimeOnBattery,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));

        // Writable date; validateValue accepts only a parseable US short date that is not earlier
        // than the manufacture date.
        moMap.put(upsBasicBatteryLastReplaceDate,
                    new ApcSNMPScalar(upsBasicBatteryLastReplaceDate,
                                      MOAccessImpl.ACCESS_READ_WRITE, this));


        // UPS advanced battery
        moMap.put(upsAdvBatteryCapacity,
                    new ApcSNMPScalar(upsAdvBatteryCapacity,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvBatteryTemperature,
                    new ApcSNMPScalar(upsAdvBatteryTemperature,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvBatteryRunTimeRemaining,
                    new ApcSNMPScalar(upsAdvBatteryRunTimeRemaining,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvBatteryReplaceIndicator,
                    new ApcSNMPScalar(upsAdvBatteryReplaceIndicator,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvBatteryNumOfBattPacks,
                    new ApcSNMPScalar(upsAdvBatteryNumOfBattPacks,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));

        moMap.put(upsAdvBatteryActualVoltage,
                    new ApcSNMPScalar(upsAdvBatteryActualVoltage,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));

        // UPS basic input
        moMap.put(upsBasicInputPhase,
                    new ApcSNMPScalar(upsBasicInputPhase,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));

        // UPS advanced input
        moMap.put(upsAdvInputLineVoltage,
                    new ApcSNMPScalar(upsAdvInputLineVoltage,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvInputFrequency,
                    new ApcSNMPScalar(upsAdvInputFrequency,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));

        // UPS basic output
        moMap.put(upsBasicOutputStatus,
                    new ApcSNMPScalar(upsBasicOutputStatus,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsBasicOutputPhase,
                    new ApcSNMPScalar(upsBasicOutputPhase,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));

        //UPS advanced output
        moMap.put(upsAdvOutputVoltage,
                    new ApcSNMPScalar(upsAdvOutputVoltage,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvOutputFrequency,
                    new ApcSNMPScalar(upsAdvOutputFrequency,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvOutputCurrent,
                    new ApcSNMPScalar(upsAdvOutputCurrent,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvOutputLoad,
                    new ApcSNMPScalar(upsAdvOutputLoad,
                                      MOAccessImpl.ACCESS_READ_ONLY, this));

        // UPS advanced configuration
        moMap.put(upsAdvConfigRatedOutputVoltage,
                    new ApcSNMPScalar(upsAdvConfigRatedOutputVoltage,
                                      MOAccessImpl.ACCESS_READ_WRITE, this));
        // High and low transfer voltages are writable; their limits come from the translator
        // singletons used in validateValue.
        moMap.put(upsAdvConfigHighTransferVolt,
                    new ApcSNMPScalar(upsAdvConfigHighTransferVolt,
                                      MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(upsAdvConfigLowTransferVolt,
                    new ApcSNMPScalar(upsAdvConfigLowTransferVolt,
                                      MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(upsAdvConfigAlarm,
                    new ApcSNMPScalar(upsAdvConfigAlarm,
                                      MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(upsAdvConfigSensitivity,
                    new ApcSNMPScalar(upsAdvConfigSensitivity,
                                      MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(upsAdvConfigLowBatteryRunTime,
                    new ApcSNMPScalar(upsAdvConfigLowBatteryRunTime,
                                      MOAccessImpl.ACCESS_READ_WRITE, this));
        // Writable; setValue converts the TimeTicks value to seconds for IOSShutdown.
        moMap.put(upsAdvConfigShutoffDelay,
                    new ApcSNMPScalar(upsAdvConfigShutoffDelay,
                                      MOAccessImpl.ACCESS_READ_WRITE, this));

        // UPS control
        moMap.put(upsAdvControlFlashAndBeep,
                    new ApcSNMPScalar(upsAdvControlFlashAndBeep,
                                      MOAccessImpl.ACCESS_READ_WRITE, this));
        // Control OIDs registered writable here are limited by validateValue: flash and beep
        // accepts only 2, bypass is left to its translator.
        moMap.put(upsAdvControlBypassSwitch,
                    new ApcSNMPScalar(upsAdvControlBypassSwitch,
                                      MOAccessImpl.ACCESS_READ_WRITE, this));


        // UPS test diagnostic
        moMap.put(upsAdvTestDiagnosticSchedule,
                new ApcSNMPScalar(upsAdvTestDiagnosticSchedule,
                        MOAccessImpl.ACCESS_READ_WRITE, this));
        // Read-write even though reads always return 1; only a write of 2 has an effect.
        moMap.put(upsAdvTestDiagnostics,
            new ApcSNMPScalar(upsAdvTestDiagnostics,
                    MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(upsAdvTestDiagnosticsResults,
                new ApcSNMPScalar(upsAdvTestDiagnosticsResults,
                        MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvTestLastDiagnosticsDate,
                new ApcSNMPScalar(upsAdvTestLastDiagnosticsDate,
                        MOAccessImpl.ACCESS_READ_ONLY, this));
        // Read-write; getValue always returns 1, while setValue acts on 2 and 3.
        moMap.put(upsAdvTestRuntimeCalibration,
                new ApcSNMPScalar(upsAdvTestRuntimeCalibration,
                        MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(upsAdvTestCalibrationResults,
                new ApcSNMPScalar(upsAdvTestCalibrationResults,
                        MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(upsAdvTestCalibrationDate,
                new ApcSNMPScalar(upsAdvTestCalibrationDate,
                        MOAccessImpl.ACCESS_READ_ONLY, this));

        // UPS Comm Status
        moMap.put(upsCommStatus,
                new ApcSNMPScalar(upsCommStatus,
                        MOAccessImpl.ACCESS_READ_ONLY, this));

        // Registered for reads only; with no special case in getValue it is answered through
        // doM11Get and MIBMap.
        moMap.put(powerNetSoftwareSystem,
                new ApcSNMPScalar(powerNetSoftwareSystem,
                        MOAccessImpl.ACCESS_READ_ONLY, this));

		// Tables go into the inherited tables list rather than moMap; each ApcTableVirtual pairs a
		// row root OID with the object that serves its rows.
		tables.add(new ApcTableVirtual(advConfigAllowedSetEntryOID, 
		               new UPSAdvConfigAllowedSetTable()));

		// The size scalar is registered separately from its table, and getValue answers it from
		// IOutletSystem.
		moMap.put(upsOutletGroupStatusTableSizeOID,
                new ApcSNMPScalar(upsOutletGroupStatusTableSizeOID,
                                  MOAccessImpl.ACCESS_READ_ONLY, this));
		
		tables.add(new ApcTableVirtual(upsOutletGroupStatusOID, 
                                       new OutletGroupStatusTable()));

		moMap.put(upsOutletGroupConfigTableSizeOID,
                new ApcSNMPScalar(upsOutletGroupConfigTableSizeOID,
                                  MOAccessImpl.ACCESS_READ_ONLY, this));

        // The configuration table shares the outlet group count reported by its size scalar at
        // upsOutletGroupConfigTableSizeOID.
        tables.add(new ApcTableVirtual(upsOutletGroupConfigOID, 
                                       new OutletGroupConfigTable()));

        // PCBE host and trap-state scalars are all read-only and answered directly in getValue.
        moMap.put(pcbehostname,
                new ApcSNMPScalar(pcbehostname,
                        MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(pcbeVersion,
                new ApcSNMPScalar(pcbeVersion,
                		MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(pcbeOS,
            	new ApcSNMPScalar(pcbeOS,
            			MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(pcbeJavaVersion,
            	new ApcSNMPScalar(pcbeJavaVersion,
            			MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(pcbeUIProtocol,
            	new ApcSNMPScalar(pcbeUIProtocol,
            			MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(pcbeHttpsPort,
            	new ApcSNMPScalar(pcbeHttpsPort,
            			MOAccessImpl.ACCESS_READ_ONLY, this));

        moMap.put(pcbeCriticalFlag,
            	new ApcSNMPScalar(pcbeCriticalFlag,
            			MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(pcbeCriticalCause,
            	new ApcSNMPScalar(pcbeCriticalCause,
            			MOAccessImpl.ACCESS_READ_ONLY, this));

        moMap.put(pcbeComsLostFlag,
            	new ApcSNMPScalar(pcbeComsLostFlag,
            			MOAccessImpl.ACCESS_READ_ONLY, this));

        moMap.put(pcbeUpdateAvailableFlag,
            	new ApcSNMPScalar(pcbeUpdateAvailableFlag,
            			MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(pcbeUpdateDesc,
            	new ApcSNMPScalar(pcbeUpdateDesc,
            			MOAccessImpl.ACCESS_READ_ONLY, this));
        }
    }

    /**
     * Synchronized like setValue, so a read and a write on the same instance never run at the same
     * time; validateValue is not synchronized.
     */
    @Override
    public synchronized AbstractVariable getValue(OID theOID)
    {
        logger.trace("getValueStart");

        // Default returned by any branch that finds no data or catches an exception; it is an
        // OctetString even for OIDs whose normal value is an integer.
        AbstractVariable theValue = new OctetString("Unavailable");
        
        // Handle generic types first
        if (theOID.equals(pcbehostname))
        {
            theValue = new OctetString(ApcServerName.getInstance().getName());
        }
        else if (theOID.equals(pcbeVersion))
        {
            theValue = new OctetString(ProductVersion.theProductVersion);
        }
        else if (theOID.equals(pcbeOS))
        {
            IPCBESettings pcbeInfo = DataModelRegistry.getDataModel(IPCBESettings.class);
            theValue = new OctetString(pcbeInfo.getOSInfo());
        }
        else if (theOID.equals(pcbeJavaVersion))
        {
            // Two standard system properties joined by a single space, the runtime version first
            // and then the vendor.
            String jInfo = System.getProperty("java.version") + " " + System.getProperty("java.vendor");
            theValue = new OctetString(jInfo);
        }
        else if (theOID.equals(upsAdvIdentFirmwareRevision))
        {
            // Firmware revision followed by the Microlink series file information
            IManufacturerData mlmInfo = DataModelRegistry.getDataModel(IManufacturerData.class);
            // Without the manufacturer data model the default text stays in place.
            if (mlmInfo != null)
            {
                try
                {
                    // Both getters are joined by one space; an exception from either keeps the
                    // default text.
                    String info = mlmInfo.getFirmwareRevision() + " " + mlmInfo.getMicrolinkSeriesFileInfo();
                    theValue = new OctetString(info);
                }
                catch (Exception e)
                {
                    // firmware revision not available, keep default value
                }
            }
        }
        else if (theOID.equals(pcbeUIProtocol))
        {
        	// 2 equates to HTTPS.
        	theValue = new Integer32(2);
        }
        else if (theOID.equals(pcbeHttpsPort))
        {
        	// Fixed HTTPS port.
        	theValue = new Integer32(6547);
        }
        else if (theOID.equals(pcbeCriticalFlag) || 
        		theOID.equals(pcbeComsLostFlag) ||
        		theOID.equals(pcbeUpdateAvailableFlag))
        {
        	// The currently active traps are kept in a map managed by PcbeTrapGenerator.
        	PcbeTrapGenerator trapGen = PcbeTrapGenerator.getInstance();
        	Map<OID, PcbeTrapGeneratorTask> enabledTraps =  trapGen.getActiveTraps();

        	// If this is a valid OID and active, set the flag true.
        	OID trapOID = getTrapOID(theOID);
        	// The active map is keyed by trap OID, not flag OID: getTrapOID turns pcbeCriticalFlag
        	// into pcbeCriticalEventActive, and getAsInt32 gives 1 when that key is present and 2
        	// when it is absent or the trap OID is null.
        	theValue = getAsInt32((trapOID != null) && (enabledTraps.containsKey(trapOID)));
        }
        else if (theOID.equals(pcbeCriticalCause) || theOID.equals(pcbeUpdateDesc))
        {
        	PcbeTrapGenerator trapGen = PcbeTrapGenerator.getInstance();
        	Map<OID, PcbeTrapGeneratorTask> enabledTraps =  trapGen.getActiveTraps();
        	
        	// Both cause OIDs map to a non-null trap OID, so the lookup finds the task only while
        	// that trap is active.
        	PcbeTrapGeneratorTask trap = enabledTraps.get(getTrapOID(theOID));
        	if (trap != null)
        	{
        		theValue = new OctetString(trap.getMsg());
        	}
        	else
        	{
        		// Return an empty cause field.
        		theValue = new OctetString("");
        	}
        }
        else if (theOID.equals(upsAdvBatteryNumOfBattPacks))
        {
            IBatterySystem batterySystem =
                DataModelRegistry.getDataModel(IBatterySystem.class);
            theValue = new Integer32(0); // default when no battery packs installed
            if (batterySystem != null)
            {
                try
                {
                    // If the getter returns null, intValue throws, and the catch below keeps the
                    // default of 0.
                    int value = batterySystem.getExternalBatteryPacks().intValue();
                    theValue = new Integer32(value);
                }
                catch (Exception e)
                {
                    // external battery packs not available, keep default value
                    logger.debug("using default battery packs");
                }
            }
        }
        else if(theOID.equals(upsAdvBatteryReplaceIndicator))
        {
            IBatterySystem batterySystem =
                    DataModelRegistry.getDataModel(IBatterySystem.class);
            theValue = new Integer32(1); // default 1  = No (Battery Does Not Need Replacing)
            if (batterySystem != null)
            {
                try
                {
                    // Any exception from the capability query keeps the default of 1.
                    boolean value = batterySystem.isBatteryReplacementRequired();
                    if(value)
                    {
                        theValue = new Integer32(2);  //Replace Battery
                    }
                    else
                    {
                        theValue = new Integer32(1);  //No
                    }
                }
                catch (Exception e)
                {
                    // replacement state not available, keep default value
                    logger.debug("Using Default: Battery Does Not Need Replacing.");
                }
            }
        }
        else if(theOID.equals(upsOutletGroupConfigTableSizeOID) ||
        		theOID.equals(upsOutletGroupStatusTableSizeOID))
		{
			IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
			// Default size of tables is zero
			theValue = new Integer32(0); 
			if (outletSystem != null)
			{
				try
				{
					// Both table-size OIDs report this same count of outlet groups.
					theValue = new Integer32(outletSystem.getAllOutletGroups().size());
				}
				catch (Exception ex) 
				{
					// Use default defined, no outlet group available.
					logger.debug("assuming no outlet groups");
				}
			}
		}
		else if (theOID.equals(upsAdvConfigRatedOutputVoltage))
		{
			IOutputSystem outputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);
			assert(outputSystem != null);
			try
			{
				// A missing output model throws inside this try and is caught, so the default text
				// is returned.
				String outputVoltage = outputSystem.getOutputVoltageSettingValueName();
				// Setting names carry a VAC marker that is removed before parsing, e.g. VAC230
				// becomes 230 and is returned as Integer32 230; a name that does not parse leaves
				// the default.
				String str = outputVoltage.replace("VAC", "");
				Integer val = Integer.valueOf(str);
				theValue =   new Integer32(val.intValue());
			}
			catch (Exception ex)
			{
				logger.debug("Error creating RatedOutputVoltage"+ex.getLocalizedMessage());
			}
		}
		else if(theOID.equals(upsAdvTestDiagnostics))
		{
			// Set to never running by default
			theValue = new Integer32(1);
		}
		else if(theOID.equals(upsAdvTestDiagnosticsResults))
		{
			IBatterySystem batterySystem =
                    DataModelRegistry.getDataModel(IBatterySystem.class);
			// default 3= unknown
			theValue = new Integer32(3); 
			if (batterySystem != null)
			{
				try
				{
					// A null status would throw on equals and be caught, keeping the unknown value
					// 3.
					String testResultStatus = batterySystem.getReplaceBatteryTestStatusFromPS();
					
					// "NO" (no test since start-up) maps to 3 and "OK" to 1, "BT" maps to 2, and any
					// other status keeps the default of 3.
					if(testResultStatus.equals("NO"))
					{
						theValue =new Integer32(3); // No Self Test since start-up => Value 3
					}
					else if(testResultStatus.equals("OK"))
					{
						theValue =new Integer32(1); // Success => Value 1
					}
					else if(testResultStatus.equals("BT"))
					{
						theValue =new Integer32(2); // Replace Battery => Value 2
					}
				}
				catch (Exception e)
				{
					logger.warn("Unable to get Self Test Result:"+e.getLocalizedMessage());
				}
			}
		}
		else if(theOID.equals(upsAdvTestRuntimeCalibration))
		{
			// Set to never running by default
			theValue = new Integer32(1);
		}
		else if(theOID.equals(upsAdvTestCalibrationResults))
		{
			IBatterySystem batterySystem =
	                    DataModelRegistry.getDataModel(IBatterySystem.class);
			if (batterySystem != null)
			{
				try
				{
					// Try to get results from the UPS
					ArrayList<String> upsResults = batterySystem.getRunTimeCalibrationStatusString();
					
					// The UPS-provided list is preferred, and only its first string decides the
					// result; an empty list falls back to the PS status code.
					if(!upsResults.isEmpty())
					{
						String calibrationResultStatus = upsResults.get(0);
						
						// Comparison is constant-first, so a null first element matches nothing
						// and falls to the final else, which reports 1.
						if("Diagnostic.result.inprogress".equals(calibrationResultStatus))
						{
							theValue = new Integer32(3);  //inProgress
						}
						else if("Diagnostic.result.passed".equals(calibrationResultStatus))
						{
							theValue = new Integer32(1);  //default = donePass
						}
						else if("Diagnostic.result.failed".equals(calibrationResultStatus))
						{
							theValue = new Integer32(2);  // doneWarning
						}
						else if("Diagnostic.result.refused".equals(calibrationResultStatus))
						{
							theValue = new Integer32(4);  //refused
						}
						else if("Diagnostic.result.aborted".equals(calibrationResultStatus))
						{
							theValue = new Integer32(5);  //AbortedByUser
						}
						else
						{
							theValue = new Integer32(1);  //default donePass
						}
					}
					// Unable to retrieve Runtime Calibration Test result from UPS, using PS values instead...
					else
					{
						logger.debug("Unable to retrieve Runtime Calibration Test result from UPS, using PS values instead..");
						// Codes other than 1, 2 and 3 hit the empty default and leave the initial
						// value unchanged.
						int RunTimeCalibrationTestResultStatus = batterySystem.getRunTimeCalibrationTestStatusFromPS();
						
						switch(RunTimeCalibrationTestResultStatus)
						{
							case 1:
								   theValue = new Integer32(1);  //donePass
								   break;
							case 2:
								   theValue = new Integer32(1);  //error => Since PS does not differentiate between failed and error, return donePass
								   break;
							case 3:
								   theValue = new Integer32(5);  //stopped-> no failed test result in MIB, hence return abortedByUser
								   break;
							default:
								   break;
						}						
					}
				}
				catch (Exception e)
				{
					logger.warn("Unable to start Self Test:"+e.getLocalizedMessage());
				}
			}
			else
			{
				// Without a battery system the result is reported as donePass
				theValue = new Integer32(1);  //donePass
			}			
		}
		else // All custom code for type like Unsigned or integer etc go below
		{        
	        // Get value from M11
	        Variable theInterimValue = doM11Get(new OID("." + theOID.toDottedString()));

	        // A null from doM11Get (no entry, unreadable entry or conversion error) reaches the
	        // final else and keeps the default; the UnsignedInteger32 branch returns the object it
	        // received, while the later branches build a new variable of the same type from its
	        // value.
	        if(theInterimValue instanceof UnsignedInteger32)
	        {
	            theValue = (UnsignedInteger32)theInterimValue;
	        }
	        else if(theInterimValue instanceof Integer32)
	        {
	            Integer32 tmpVar = (Integer32)theInterimValue;
	            theValue = new Integer32(tmpVar.getValue());
	        }
	        else if(theInterimValue instanceof TimeTicks)
	        {
	            TimeTicks tmpVar = (TimeTicks)theInterimValue;
	            theValue = new TimeTicks(tmpVar.getValue());
	        }
	        else if(theInterimValue instanceof OctetString)
	        {
	            OctetString tmpVar = (OctetString)theInterimValue;
	            theValue = new OctetString(tmpVar.getValue());
	        }
	        else if (theInterimValue instanceof Gauge32)
	        {
	            Gauge32 curOutput = (Gauge32)theInterimValue;
	            theValue = new Gauge32((int)curOutput.getValue());
	        }
			else
			{
				if (theInterimValue != null)
				{
					logger.warn("Unknown Data Type returned:" + theInterimValue.getClass());
				}
				else
				{
					logger.warn("Null returned:");
				}
			}
		}

		logger.trace("getValue: " + theValue);
		return theValue;
    }

    /**
     * This method returns the value of M11object.
     * Return null if ANY error is detected.
     */
    public static Variable doM11Get(OID theM11OID)
    {
        // A missing MIBMap match is passed on as null, which the overload reports as error 2.
        MIBMapEntry theSNMPData = MIBMap.getMatchingEntry(theM11OID);

        return doM11Get(theSNMPData);
    }

    /**
     * This method returns the value of M11 object.
     * @param theSNMPData - Contains the M11 OID and way to convert the
     * MBR answer to SNMP
     * @return null if an error occurs. {@link #getLastError()}
     * can be used to get additional information
     * about the error.
     */
    public static Variable doM11Get(MIBMapEntry theSNMPData)
    {
        // Error codes: 2 for a null or unreadable entry, and 3 when retrieval or translation
        // throws NullPointerException or ClassCastException; other runtime exceptions are not
        // caught here and reach the caller.
        if (theSNMPData != null)
        {
            try
            {
                // If the data is NOT readable, ignore the value.
                Object theData = null;
                // Checked before retrieve, so data is never fetched for an entry that is not
                // readable.
                if (theSNMPData.isReadable() == false)
                {
                    setLastError(2);
                    logger.warn("Entry is not readable :"+theSNMPData.getOID().toString());
                    return null;
                }

                // Get the object from MBR
                theData = theSNMPData.retrieve();

                // Convert the data to SNMP
                return (Variable)theSNMPData.translateToSNMP(theData);
            }
            catch (NullPointerException e)
            {
                setLastError(3);
                logger.warn(theSNMPData.getOID().toString()+" :"+e.toString());
                return null;
            }
            catch (ClassCastException e)
            {
                setLastError(3);
                logger.warn(theSNMPData.getOID().toString()+" :"+e.toString());
                return null;
            }
        }
        else
        {
            setLastError(2);
            logger.warn("Entry is null");
            return null;
        }
    }

    /**
     * This method sets the last error that happened. The real problem should be logged.
     */
    public static void setLastError(int theError)
    {
        // One static field shared by all instances; each failure replaces the earlier code, and
        // successful calls never clear it.
        theLastError = theError;
    }

    /**
     * This method returns the last error that happened.
     */
    public int getLastError()
    {
        // Reads the shared static value, so it can reflect a failure from any instance or from a
        // static doM11Get call.
        return theLastError;
    }
    
    /**
     * validateValue - This routine is called by the agent to perform max, min, or enums
     * check. Should the value be calculated dynamically - based on the current state,
     * the calculation of that value should be done here.
     */
    @Override
    public int validateValue(OID theOID, Variable theValue)
    {
        // Every branch below assigns its own code, so this starting value is only returned by the
        // runtime calibration rejection, which sets 2 again.
        int validation = 2;
        
        logger.debug("validateValue: " + theValue);
        
        // Looked up once; only the default branch near the end uses the entry.
        MIBMapEntry theSNMPData = MIBMap.getMatchingEntry(new OID("." + theOID.toDottedString()));
        IUPSCapabilities upsCaps = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        
        // When capabilities exist and the unit is not a medium offer, a calibration set skips this
        // branch, matches none of the others, and is judged by the default MIBMap check or
        // accepted when there is no entry.
        if (theOID.equals(upsAdvTestRuntimeCalibration) && ((upsCaps == null) || (upsCaps.isMediumOffer())))
        {
        	// Units that do not support runtime calibration reject the set.
        	validation = 2;
        }
        else if (theOID.equals(upsAdvControlBypassSwitch))
        {
            // The translator singletons return the validation code directly.
            validation = DataModelControlByPass.instance.validate(theValue);
        }
        else if (theOID.equals(upsAdvConfigLowBatteryRunTime))
        {
            validation = DataModelLowBatteryRuntime.instance.validate(theValue);
        }
        else if (theOID.equals(upsAdvConfigShutoffDelay))
        {
            validation = DataModelShutOffDelay.instance.validate(theValue);
        }
        else if(theOID.equals(upsAdvControlFlashAndBeep))
        {
            // Only Integer32 2 is accepted; any other value, including other integers, gets 3.
            if (theValue.equals(new Integer32(2)))
            {
                validation = 0;
            }
            else
            {
                validation = 3;
            }
        }
        else if (theOID.equals(upsAdvConfigHighTransferVolt))
        {
            validation = DataModelHighTransferVolt.instance.validate(theValue);
        }
        else if (theOID.equals(upsAdvConfigLowTransferVolt))
        {
            validation = DataModelLowTransferVolt.instance.validate(theValue);
        }
        else if (theOID.equals(upsBasicBatteryLastReplaceDate)) 
	    {
	    	// Parsed with the JDK US short date style, month/day/two-digit year such as 3/15/24; a
	    	// missing manufacturer model rejects with 3 just like a date before manufacture.
	    	String dateString = theValue.toString();
	    	DateFormat batteryReplaceDateFormat = DateFormat.getDateInstance(
	    	DateFormat.SHORT, Locale.US);
	    		
	    	Date replaceDate;
			try 
			{
				replaceDate = batteryReplaceDateFormat.parse(dateString);
				IManufacturerData manufacturerData = 
					DataModelRegistry.getDataModel(IManufacturerData.class);
				
				if (manufacturerData != null
						&& !(replaceDate.before(manufacturerData.getManufactureDate()))) 
				{
					validation = 0;
				} 
				else 
				{
					validation = 3;
				}
			} 
			catch (ParseException e) 
			{
				// Entered Date is badly formed
				validation = 3;
			} 
		}
        else if (theOID.equals(upsAdvConfigRatedOutputVoltage))
        {
		    // An Integer32 230 passes only if the supported setting names contain VAC230, matching
		    // the form getValue strips; other integers get 10, non-Integer32 values get 7, and any
		    // exception gets 5.
		    IOutputSystem outputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);
			assert(outputSystem != null);
			try
			{
			    //Check if the Set value string contains any of the elements present in Supported Value frm the UPS
			    if (theValue instanceof Integer32)
			    {
                    int val = ((Integer32)theValue).getValue();
                    if (outputSystem.getSupportedOutputVoltageSettingsValueNames().contains("VAC"+val))
                    {
                     validation = 0;                   
                    }
                    else
                    {
                    validation = 10;
                    }
			    }
			    else
			    {
			        validation = 7;
			    }
			}
			catch (Exception ex)
			{
				// reject the write.
				logger.debug("Error creating RatedOutputVoltage"+ex.getLocalizedMessage());
				validation = 5;
			}
		}
		// Default check
		else if (theSNMPData != null)
		{
		    // Default check: the variable's class must be assignable to the entry's SNMP type,
		    // otherwise 7; then the value is translated to data-model form and compared with what
		    // M11AvailableValues reports for the entry's M11 OID.
		    try
		    {
		        //Type validation
		        if (theSNMPData.getSNMPType().isAssignableFrom(theValue.getClass()) == false)
		        {
		            validation = 7;
		        }
		        else
		        {
		            validation = 0;
		            
		            Object value = null;
		            //Translate the value into m11 specific format
                    value = theSNMPData.translateToM11(theValue);
                    
                    //List of valid available values that can be set via SNMP
                    Object availableRawValues = M11AvailableValues.retriever.retrieve(theSNMPData.getM11Oid(),Vector.class);
                    
                    // With no available-values result the translated value is accepted, since
                    // validation is already 0.
                    if (availableRawValues != null)
                    {
                        if (availableRawValues instanceof Vector<?>)
                        {
                            // Vector membership uses equals on the translated object, so the
                            // translated type must match the list's element type to be accepted.
                            Vector<?> availableValuesList = (Vector<?>)availableRawValues;
                            
                            //<Validate1> Check if Validation will allow the write or not
                            if(availableValuesList.contains(value))
                            {
                                validation = 0;
                            }
                            else
                            {
                                validation = 10;
                            }                                      
                        }
                        else
                        {
                            // non vector data, compare against its string form.
                            OctetString input = new OctetString(String.valueOf(availableRawValues));
                            // Non-vector data is compared by substring: the value's text must
                            // appear somewhere in the text of the available values.
                            if (input != null)
                            {               
                                //< Validate 1 >Check if you need to return Error or NOError
                                if(input.toString().contains(value.toString()))
                                {
                                    validation = 0;
                                }
                                else
                                {
                                    validation = 10;
                                }
                            }                        
                        }                        
                    }                							    
		        }
		    }
		    catch (Exception e)
		    {
		    	// Any exception from translation or from the available-values lookup rejects the
		    	// set with 5.
		    	logger.error("Exception while validating value " + theOID + ',' + theValue+':'+e.getMessage());
		        validation = 5;
		    }
		}
		// No Default case
		else
		{
			// OIDs with neither a special case nor a MIBMap entry are accepted here; setValue then
			// returns 2 for them.
			validation = 0;
		}			    	    
	    
	    return validation;
    }

    /**
     * This method updates the values in the MLM
     */
    @Override
    public synchronized int setValue(OID theOID, AbstractVariable theValue, String sourceUser, String sourceAddress)
    {
    	logger.debug("setValue:"+theValue);
    	// Stays 2 unless a branch completes its write and sets 0; only the diagnostics branch
    	// without a battery system returns 5 instead.
    	int err = 2;
    	
    	MIBMapEntry theSNMPData = MIBMap.getMatchingEntry(new OID("." + theOID.toDottedString()));
    	
    	if (theOID.equals(upsAdvConfigShutoffDelay))
    	{
            IOSShutdown osShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);
            assert(osShutdown != null);
        // Values of any other type leave err at 2 and change nothing.
        if(theValue instanceof TimeTicks)
    	    {
                // TimeTicks count hundredths of a second, so dividing by 100 gives whole seconds,
                // e.g. 3000 ticks becomes 30 and 3050 also becomes 30.
                int shutdownDelay = Long.valueOf(((TimeTicks)theValue).getValue()/100).intValue();
    	    	osShutdown.setOSShutdownDuration(shutdownDelay);
	    	    // Falls back to this fixed name when no MIBMap entry describes the OID.
	    	    String name = "upsAdvConfigShutoffDelay";
	    	    if (theSNMPData!=null)
	    	    {
	    	    	name = theSNMPData.getTextDescription();
	    	    }
		    	logSet(name,theValue.toString(),sourceUser,sourceAddress);
    	    	err = 0;  
    	    }
    	}
		    else if (theOID.equals(upsAdvConfigRatedOutputVoltage))
		    {
		        IOutputSystem outputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);
				
		        assert(outputSystem != null);
			    IUPSCapabilities upsCapabilities  = DataModelRegistry.getDataModel(IUPSCapabilities.class);
			    assert(upsCapabilities != null);
			    // On units that report the setting as read-only nothing is written and 2 is
			    // returned, even though validateValue may have accepted the value.
			    boolean isReadOnlyUPS = upsCapabilities.isOutputVoltageSettingReadonly();
			    
				try
				{
				    //Check for the read-only units
					if ((theValue instanceof Integer32) && (!isReadOnlyUPS))
					{
						int val = ((Integer32)theValue).getValue();
						// The integer is turned back into setting-name form, e.g. 230 becomes
						// VAC230, the reverse of getValue's parsing.
						outputSystem.setOutputVoltageSettingByValueName("VAC"+val);
				        logSet("AdvConfigRatedOutputVoltage","VAC"+val,sourceUser,sourceAddress);
					    err = 0;
				    }
				}
				catch (Exception ex)
				{
					logger.debug("Error creating RatedOutputVoltage"+ex.getLocalizedMessage());
				}
			}
		    else if(theOID.equals(upsAdvTestDiagnostics))
		    {
		    	// Only 2 starts a test; any other value returns 2 without action.
		    	if (theValue.equals(new Integer32(2)))
		    	{
		    		IBatterySystem batterySystem =DataModelRegistry.getDataModel(IBatterySystem.class);
		    		
		    		if(batterySystem != null)
		            {
		              	try
		        		{
		            		batterySystem.startReplaceBatteryTest();
		            		
		            		logSet("AdvTestDiagnostics","2",sourceUser,sourceAddress);
		    				err = 0;
		        		}
		        		catch (Exception e)
		        		{
		        			logger.warn("Unable to start Self Test:"+e.getLocalizedMessage());
		        		}
		              }
		              else
		              {
		            	  // A missing battery system gives 5 here, while the calibration branch
		            	  // below returns 2 in the same case.
		            	  err = 5;
		              }
		    	}
		   }
		    else if(theOID.equals(upsAdvTestRuntimeCalibration))
		    {
		    	// 2 starts and 3 aborts calibration; other values, a missing battery system or a
		    	// thrown exception all return 2.
		    	if (theValue.equals(new Integer32(2)))
		    	{
		    		IBatterySystem batterySystem =DataModelRegistry.getDataModel(IBatterySystem.class);
		    		
		    		if(batterySystem != null)
		            {
		              	try
		        		{
		            		batterySystem.startRunTimeCalibrationTest();
		            		
		            		logSet("AdvTestRuntimeCalibration","2",sourceUser,sourceAddress);
		    				err = 0;
		        		}
		        		catch (Exception e)
		        		{
		        			logger.warn("Unable to start Runtime Calibration:"+e.getLocalizedMessage());
		        		}
		              }
		    	}
		    	else if (theValue.equals(new Integer32(3)))
		    	{
		    		IBatterySystem batterySystem =DataModelRegistry.getDataModel(IBatterySystem.class);
		    		
		    		if(batterySystem != null)
		            {
		              	try
		        		{
		            		batterySystem.abortRunTimeCalibrationTest();
		            		
		            		logSet("AdvTestRuntimeCalibration","3",sourceUser,sourceAddress);
		    				err = 0;
		        		}
		        		catch (Exception e)
		        		{
		        			logger.warn("Unable to stop Runtime Calibration:"+e.getLocalizedMessage());
		        		}
		              }
		    	}
		    }
		    else if(theSNMPData!=null)
		    {
		    	// If the data is not writable, error bad
		    	try
		    	{
		    		// A non-writable entry returns 2 straight away and records last error 2.
		    		if (theSNMPData.isWritable() == false)
		    		{
		    			setLastError(2);
		    			logger.warn("Entry is not readable :"+theSNMPData.getOID().toString());
		    			return err;
		    		}
		    		
		            // Translate value to M11 class.
		    		Object value = theSNMPData.translateToM11(theValue);
		    		
		    		// Only a successful update is logged and reported as success
		    		if (theSNMPData.update(value))
		    		{
		    			// The event carries the translated value's text rather than the raw SNMP
		    			// value; when update returns false, err stays 2 and no last error is set.
		    			logSet(theSNMPData.getTextDescription(),value.toString(),sourceUser,sourceAddress);
		    			err = 0;
		    		}
		    	}
		        catch (ClassCastException e)
		        {
		            // Conversion failures record 3 as the last error but still return 2 to the
		            // agent.
		            setLastError(3);
		            logger.warn(theSNMPData.getOID().toString()+" :"+e.toString());
		        }
		        catch (NullPointerException e)
		        {
		            setLastError(3);
		            logger.warn(theSNMPData.getOID().toString()+" :"+e.toString());
		        }
	    	}
	    	else
	    	{
	    		// Reached by OIDs with no special case and no MIBMap entry.
	    		setLastError(2);
	    		logger.warn("Entry is null");
	    	}
    	
	    	return err;
	    }


    /**
     * Log proper events for the SNMPSet
     */
	static void logSet(String key, String value, String usr,String addr)
	{
		// Static so setValue's branches can share it; the address is cut at its first slash, e.g.
		// host/port becomes host, and user, address, key and value are passed in that order to the
		// SNMP.Set event.
		logger.info("SNMPSet "+key+" to "+value);
		// Trim the address up to the first / character.
		String IP=addr;
		int pos = IP.indexOf("/");
		if(pos!=-1)
		{
			IP = IP.substring(0,pos);
		}
		String eventID="SNMP.Set";
		Object[] params = new Object[]{ usr, IP, key, value };
		
		IEventGenerator genner = DataModelRegistry.getDataModel(IEventGenerator.class);
		
		// Without an event generator the set is recorded only in the log.
		if (genner == null)
		{
			logger.error("Cannot retrieve Event Generator data model:"+eventID+":"+params);
		}
		else
		{
			genner.logText(eventID, params);
		}
	}

	/**
	 * Helper method to convert a boolean value to Integer32.
	 * 
	 * @param input The flag to be converted.
	 * 
	 * @return This method returns 1 if the input is true. Otherwise 2 is returned.
	 */
	private Integer32 getAsInt32(boolean input)
	{
		if (input)
		{
			return new Integer32(1);
		}
		else
		{
			return new Integer32(2);
		}
	}

	/**
	 * This method returns the OID of the trap that a flag or cause OID reports on.
	 *
	 * @param input The input OID.
	 *
	 * @return This method returns the trap OID, or null if the input has none.
	 */
	private OID getTrapOID(OID input)
	{
		OID result = null;

		// Flag and cause OIDs of one condition share a trap OID; comms-lost has only a flag, so no
		// cause OID maps to pcbeComsLost.
		if (input.equals(PcbeSNMPData.pcbeCriticalFlag) || input.equals(PcbeSNMPData.pcbeCriticalCause))
		{
			result = PcbeTrapGenerator.pcbeCriticalEventActive;
		}
		else if (input.equals(PcbeSNMPData.pcbeComsLostFlag))
		{
			result = PcbeTrapGenerator.pcbeComsLost;
		}
		else if (input.equals(pcbeUpdateAvailableFlag) || input.equals(pcbeUpdateDesc))
		{
			result = PcbeTrapGenerator.pcbeUpdateAvailableTrap;
		}

		// Any other OID yields null, which getValue reports as an inactive flag.
		return result;
	}
}
