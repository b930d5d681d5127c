/*
 * Exposes the agent's identity, network settings, shutdown settings, logging level, status flags
 * and events as SNMP managed objects. The constructor keeps the data source, permanent storage and
 * service manager and takes the configuration manager from the service manager. It then calls
 * createMO, which registers scalars in moMap, tables in tables and events in the shared PcnsEvent
 * registry. getValue answers reads by comparing the requested OID against the constants below,
 * validateValue checks type and range, and setValue writes accepted values to the configuration
 * and records each change through logSet. OIDs matched by no constant fall through to the
 * registered events.
 */
package com.meldevo.pcns.snmp;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.webserver.html.apc.ApcServerName;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.omaha.Omaha;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.snmp.utils.ApcSNMPData;
import com.meldevo.pcns.snmp.utils.ApcSNMPScalar;
import com.meldevo.pcns.snmp.utils.ApcTableVirtual;
import com.meldevo.pcns.util.OSVersionInfo;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.MessageFormat;
import java.text.Normalizer;
import java.util.Locale;
import java.util.NoSuchElementException;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.ConfigurationListener;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Reconfigurable;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Implements the log4j ConfigurationListener so it can be attached to the active logging
 * configuration whenever an SNMP logging level override is applied; onChange then runs when that
 * configuration is replaced.
 */
public class PcnsSNMPData extends ApcSNMPData implements ConfigurationListener {
    /**
     * Besides logging, this logger's current level is the value that getValue reports for
     * LoggingLevelOID, and setValue compares against it before applying an override.
     */
    private static final Logger logger = LogManager.getLogger(PcnsSNMPData.class);
    /**
     * May be null; getValue checks for that before the product version lookup, and setDataSource
     * can replace it after construction.
     */
    private IDataSource theDataSource;
    /**
     * Passed to PcnsTrapGenerator.getInstance when the status flag and cause OIDs are read.
     */
    private IPermanentStorage thePermanentStorage;
    /**
     * Taken from the service manager in the constructor; getValue reads from it and setValue
     * writes to it, always with a section name and a key.
     */
    private ConfigurationManager config;
    private ServiceManager services;
    /**
     * Prefix for most of the OIDs below. Java runs static initializers in textual order, so this
     * field must stay above the derived constants; if it moved below them, they would be built
     * from null. Example: hostnameOID becomes 1.3.6.1.4.1.318.1.2.3 followed by .1.1.0.
     */
    public static String pcnsOID = "1.3.6.1.4.1.318.1.2.3";
    /**
     * Built from its own literal rather than from pcnsOID, so changing pcnsOID does not move it.
     */
    public static final OID SystemOID = ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.3.31.1");
    /**
     * Scalar OIDs end in .0, the SNMP instance suffix for scalars. Under pcnsOID the
     * second-to-last groups are .1 for identity, .2 for the agent's own network settings, .3 for
     * the card connection, .5 for shutdown, .6 for status flags, and .7.0 for the logging level.
     */
    public static final OID hostnameOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".1.1.0");
    public static final OID pcnsVersionOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".1.2.0");
    public static final OID osVersionOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".1.3.0");
    public static final OID javaVersionOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".1.4.0");
    public static final OID modeOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".3.1.0");
    public static final OID nmcPortOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".3.2.0");
    public static final OID nmcProtocolOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".3.3.0");
    /**
     * Table entry OIDs end in .1 instead of .0 because each one is the entry prefix handed to a
     * table object in createMO, not a single instance.
     */
    public static final OID nmcTableEntryOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".3.4.1");
    /**
     * This entry OID and the next are spelled out in full rather than built from pcnsOID.
     */
    public static final OID trapTableEntryOID = ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.4.2.11.1");
    public static final OID protocolTableEntryOID = ApcSNMPData.strToOID("1.3.6.1.4.1.318.1.4.2.6.1");
    public static final OID pcnsProtocolOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".2.1.0");
    public static final OID pcnsHttpPortOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".2.2.0");
    public static final OID pcnsHttpsPortOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".2.3.0");
    public static final OID networkConfigOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".2.4.0");
    public static final OID virtualInstallOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".2.5.0");
    public static final OID shutdownCmdFileEnabledOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".5.1.0");
    public static final OID shutdownCmdFileDelayOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".5.2.0");
    public static final OID shutdownCmdFileOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".5.3.0");
    public static final OID shutdownCmdFileDurationOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".5.4.0");
    public static final OID turnoffUPSOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".5.5.0");
    public static final OID turnOffSOGOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".5.6.0");
    public static final OID runtimeRemainingThresholdOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".5.7.0");
    public static final OID runtimeRemainingCmdFileThresholdOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".5.8.0");
    /**
     * Entry prefix for the table that createMO builds from AdvancedShutdownTable.
     */
    public static final OID advShutdownTableEntryOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".5.9.1");
    /**
     * Sits directly under pcnsOID at .7.0, with no group level in between.
     */
    public static final OID LoggingLevelOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".7.0");
    /**
     * The flag and text OIDs in this group are answered from PcnsTrapGenerator's active traps, and
     * getTrapOID maps each one to its trap OID.
     */
    public static final OID pcnsCriticalFlagOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".6.1.0");
    public static final OID pcnsCriticalCauseOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".6.2.0");
    public static final OID pcnsNetComsLostFlagOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".6.3.0");
    public static final OID pcnsNMCComsLostFlagOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".6.4.0");
    public static final OID pcnsUpdateAvailableFlagOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".6.5.0");
    public static final OID pcnsUpdateDescOID = ApcSNMPData.strToOID(PcnsSNMPData.pcnsOID + ".6.6.0");

    public PcnsSNMPData(
            final MOFactory factory,
            final IDataSource dataSource,
            final IPermanentStorage permanentStorage,
            final @NonNull ServiceManager sm) {
        // Order matters here: config must be assigned before createMO runs, because createMO hands
        // config to NMCTable and services to AdvancedShutdownTable and to every event.
        super();
        theDataSource = dataSource;
        thePermanentStorage = permanentStorage;
        this.services = sm;
        // Lombok's @NonNull on sm makes the constructor throw a NullPointerException before this
        // dereference when no service manager is given.
        this.config = services.getConfigurationManager();
        createMO(factory);

        // Reapplies a logging level override that an earlier SNMP set stored in the configuration.
        // The value "clear", compared without regard to case, removes the stored key and reloads
        // logging from its own configuration. Any other value becomes the root logger's level.
        if (config.containsKey("SNMP", "Logging_Level_Override")) {
            try {
                final String levelName = config.getString("SNMP", "Logging_Level_Override");
                if (levelName.equalsIgnoreCase("clear")) {
                    // Just clear the override property
                    config.clearProperty("SNMP", "Logging_Level_Override");
                    // need to reconfigure the logger here
                    LoggerContext context = (LoggerContext) LogManager.getContext(false);
                    // reconfigure reloads the logging configuration from its source, which drops
                    // any level that an override set in memory.
                    context.reconfigure();
                } else {
                    // Override whatever the logger level is configured
                    // with
                    // and set to the override value
                    LoggerContext context = (LoggerContext) LogManager.getContext(false);
                    // Works on the live configuration object, so the level change below applies to
                    // this running process rather than to the logging configuration file.
                    AbstractConfiguration acontext = (AbstractConfiguration) context.getConfiguration();
                    LoggerConfig loggerConfig = acontext.getLoggerConfig("Root");
                    // Level.toLevel with one argument falls back to DEBUG for a name log4j does
                    // not recognise, so a bad stored value turns into DEBUG here rather than
                    // failing.
                    final Level levelObj = Level.toLevel(levelName);
                    loggerConfig.setLevel(levelObj);
                    // Pushes the changed root LoggerConfig out to the existing loggers; without
                    // this call the new level would not reach loggers that are already created.
                    context.updateLoggers(acontext);

                    // Add logger config changed listener
                    acontext.addListener(this);
                }
            } catch (ConversionException e) {
                // Do nothing.
            }
        }
    }

    /**
     * Replaces the source that getValue uses only for the product version OID.
     */
    public void setDataSource(final IDataSource ds) {
        theDataSource = ds;
    }

    /**
     * Called once from the constructor. Read-only scalars are answered only by getValue; the
     * read-write ones are also handled in validateValue and setValue, so adding a writable OID
     * needs a branch in all three methods. Each scalar is given this object and its own OID.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void createMO(final MOFactory factory) {
        logger.debug("createMO");

        // Static OIDs
        moMap.put(PcnsSNMPData.hostnameOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.hostnameOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(PcnsSNMPData.pcnsVersionOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.pcnsVersionOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(PcnsSNMPData.osVersionOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.osVersionOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(PcnsSNMPData.javaVersionOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.javaVersionOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        // Read as an Integer32 code from the NetworkManagementCard mode key; see the mapping in
        // getValue.
        moMap.put(PcnsSNMPData.modeOID, new ApcSNMPScalar<Variable>(PcnsSNMPData.modeOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(PcnsSNMPData.nmcPortOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.nmcPortOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(PcnsSNMPData.nmcProtocolOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.nmcProtocolOID, MOAccessImpl.ACCESS_READ_ONLY, this));

        // NMC table
        tables.add(new ApcTableVirtual(PcnsSNMPData.nmcTableEntryOID, new NMCTable(config)));

        // Protocol table
        tables.add(new ProtocolTable());

        // The scalars from here to virtualInstallOID describe the agent's own web server and
        // install type and are read-only.
        moMap.put(PcnsSNMPData.pcnsProtocolOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.pcnsProtocolOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(PcnsSNMPData.pcnsHttpPortOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.pcnsHttpPortOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(PcnsSNMPData.pcnsHttpsPortOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.pcnsHttpsPortOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(PcnsSNMPData.networkConfigOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.networkConfigOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(PcnsSNMPData.virtualInstallOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.virtualInstallOID, MOAccessImpl.ACCESS_READ_ONLY, this));

        // Shutdown
        moMap.put(PcnsSNMPData.shutdownCmdFileEnabledOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.shutdownCmdFileEnabledOID, MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(PcnsSNMPData.shutdownCmdFileDelayOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.shutdownCmdFileDelayOID, MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(PcnsSNMPData.shutdownCmdFileOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.shutdownCmdFileOID, MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(PcnsSNMPData.shutdownCmdFileDurationOID, new ApcSNMPScalar<Variable>(
                PcnsSNMPData.shutdownCmdFileDurationOID, MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(PcnsSNMPData.turnoffUPSOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.turnoffUPSOID, MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(PcnsSNMPData.turnOffSOGOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.turnOffSOGOID, MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(PcnsSNMPData.runtimeRemainingThresholdOID, new ApcSNMPScalar<Variable>(
                PcnsSNMPData.runtimeRemainingThresholdOID, MOAccessImpl.ACCESS_READ_WRITE, this));
        moMap.put(PcnsSNMPData.runtimeRemainingCmdFileThresholdOID, new ApcSNMPScalar<Variable>(
                PcnsSNMPData.runtimeRemainingCmdFileThresholdOID, MOAccessImpl.ACCESS_READ_WRITE, this));

        // Read-write string: reads return the logger's level name, and writes accept a level name
        // or "clear".
        moMap.put(PcnsSNMPData.LoggingLevelOID,
                new ApcSNMPScalar<Variable>(PcnsSNMPData.LoggingLevelOID, MOAccessImpl.ACCESS_READ_WRITE, this));

        // Advanced shutdown on UPS
        tables.add(new ApcTableVirtual(PcnsSNMPData.advShutdownTableEntryOID, new AdvancedShutdownTable(services)));

        // SNMP Traps and Events

        // PowerFailed
        PcnsEvent.addEvent(new PcnsEvent("PowerFailed", 1, true, services));

        // PowerRestored
        PcnsEvent.addEvent(new PcnsEvent("PowerRestored", 2, false, services));
        // OverLoad
        PcnsEvent.addEvent(new PcnsEvent("Overload", 3, services));
        // OverloadSolved
        PcnsEvent.addEvent(new PcnsEvent("OverloadSolved", 4, false, services));

        // RunTimeExceeded
        PcnsEvent.addEvent(new PcnsEvent("RunTimeExceeded", 5, services));

        // RunTimeWithinRange
        PcnsEvent.addEvent(new PcnsEvent("RunTimeWithinRange", 6, false, services));

        // RunTimeBelow
        PcnsEventRuntimeThreshold rtb = new PcnsEventRuntimeThreshold("RunTimeBelow", 7, services);
        PcnsEvent.addEvent(rtb);

        // RunTimeAbove
        rtb = new PcnsEventRuntimeThreshold("RunTimeAbove", 8, false, services);
        PcnsEvent.addEvent(rtb);

        // BatteryDischarged
        PcnsEvent.addEvent(new PcnsEvent("BatteryDischarged", 10, services));

        // BatteryChargeInRange
        PcnsEvent.addEvent(new PcnsEvent("BatteryChargeInRange", 11, false, services));

        // FaultBypassEnabled
        PcnsEvent.addEvent(new PcnsEvent("FaultBypassEnabled", 12, services));

        // BypassEnabled
        PcnsEvent.addEvent(new PcnsEvent("BypassEnabled", 13, services));

        // BypassManualEnabled
        PcnsEvent.addEvent(new PcnsEvent("BypassManualEnabled", 14, services));

        // BypassDisabled
        PcnsEvent.addEvent(new PcnsEvent("BypassDisabled", 15, false, services));

        // BypassContactorFailed
        PcnsEvent.addEvent(new PcnsEvent("BypassContactorFailed", 16, services));

        // BypassContactorOk
        PcnsEvent.addEvent(new PcnsEvent("BypassContactorOk", 17, false, services));

        // CommunicationLostOnBattery
        PcnsEvent.addEvent(new PcnsEvent("CommunicationLostOnBattery", 18, services));

        // CommunicationLost
        PcnsEvent.addEvent(new PcnsEvent("CommunicationLost", 19, services));

        // NetCommunicationLost
        PcnsEvent.addEvent(new PcnsEvent("NetCommunicationLost", 20, services));

        // CommunicationEstablished
        PcnsEvent.addEvent(new PcnsEvent("CommunicationEstablished", 21, false, services));

        // MinRedundancyLost
        PcnsEvent.addEvent(new PcnsEvent("MinRedundancyLost", 22, services));

        // MinRedundancyRegained
        PcnsEvent.addEvent(new PcnsEvent("MinRedundancyRegained", 23, false, services));

        // ParallelRedundancyLost
        PcnsEvent.addEvent(new PcnsEvent("ParallelRedundancyLost", 24, services));

        // ParallelRedundancyRegained
        PcnsEvent.addEvent(new PcnsEvent("ParallelRedundancyRegained", 25, false, services));

        // MaxInternalTempExceeded
        PcnsEvent.addEvent(new PcnsEvent("MaxInternalTempExceeded", 26, services));

        // MaxInternalTempInRange
        PcnsEvent.addEvent(new PcnsEvent("MaxInternalTempInRange", 27, false, services));

        // MinLoadCapabilityLost
        PcnsEvent.addEvent(new PcnsEvent("MinLoadCapabilityLost", 28, services));

        // MinLoadCapabilityRegained
        PcnsEvent.addEvent(new PcnsEvent("MinLoadCapabilityRegained", 29, false, services));

        // EnvironmentCommunicationEstablished
        PcnsEvent.addEvent(new PcnsEvent("EnvironmentCommunicationEstablished", 30, false, services));

        // EnvironmentCommunicationLost
        PcnsEvent.addEvent(new PcnsEvent("EnvironmentCommunicationLost", 31, false, services));

        // TempInRangeProbe1
        PcnsEvent.addEvent(new PcnsEvent("TempInRangeProbe1", 32, false, services));

        // TempOutOfRangeProbe1
        PcnsEvent.addEvent(new PcnsEvent("TempOutOfRangeProbe1", 33, services));

        // HumidityInRangeProbe1
        PcnsEvent.addEvent(new PcnsEvent("HumidityInRangeProbe1", 34, false, services));

        // HumidityOutOfRangeProbe1
        PcnsEvent.addEvent(new PcnsEvent("HumidityOutOfRangeProbe1", 35, services));

        // TempInRangeProbe2
        PcnsEvent.addEvent(new PcnsEvent("TempInRangeProbe2", 36, false, services));

        // TempOutOfRangeProbe2
        PcnsEvent.addEvent(new PcnsEvent("TempOutOfRangeProbe2", 37, services));

        // HumidityInRangeProbe2
        PcnsEvent.addEvent(new PcnsEvent("HumidityInRangeProbe2", 38, false, services));

        // HumidityOutOfRangeProbe2
        PcnsEvent.addEvent(new PcnsEvent("HumidityOutOfRangeProbe2", 39, services));

        // Dry contact 1 - 4 start with 40
        // ContactFault1
        PcnsEvent.addEvent(new PcnsEvent("ContactFault1", 40, services));

        // ContactFault2
        PcnsEvent.addEvent(new PcnsEvent("ContactFault2", 41, services));

        // ContactFault3
        PcnsEvent.addEvent(new PcnsEvent("ContactFault3", 42, services));

        // ContactFault4
        PcnsEvent.addEvent(new PcnsEvent("ContactFault4", 43, services));

        // ContactNormal1
        PcnsEvent.addEvent(new PcnsEvent("ContactNormal1", 44, false, services));

        // ContactNormal2
        PcnsEvent.addEvent(new PcnsEvent("ContactNormal2", 45, false, services));

        // ContactNormal3
        PcnsEvent.addEvent(new PcnsEvent("ContactNormal3", 46, false, services));

        // ContactNormal4
        PcnsEvent.addEvent(new PcnsEvent("ContactNormal4", 47, false, services));

        // Register the OIDs of every event added above
        for (PcnsEvent evt : PcnsEvent.getAllEvents()) {
            // This loop must run after the last addEvent call; an event added later would have no
            // OIDs in moMap unless it also called addSupportedOIDs.
            evt.addSupportedOIDs(moMap, this);
        }

        // The status scalars are registered after the event OIDs and are read-only. Their values
        // come from the trap generator's active traps, not from the configuration.
        moMap.put(pcnsCriticalFlagOID,
                new ApcSNMPScalar<Variable>(pcnsCriticalFlagOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(pcnsCriticalCauseOID,
                new ApcSNMPScalar<Variable>(pcnsCriticalCauseOID, MOAccessImpl.ACCESS_READ_ONLY, this));

        moMap.put(pcnsNetComsLostFlagOID,
                new ApcSNMPScalar<Variable>(pcnsNetComsLostFlagOID, MOAccessImpl.ACCESS_READ_ONLY, this));

        moMap.put(pcnsNMCComsLostFlagOID,
                new ApcSNMPScalar<Variable>(pcnsNMCComsLostFlagOID, MOAccessImpl.ACCESS_READ_ONLY, this));

        moMap.put(pcnsUpdateAvailableFlagOID,
                new ApcSNMPScalar<Variable>(pcnsUpdateAvailableFlagOID, MOAccessImpl.ACCESS_READ_ONLY, this));
        moMap.put(pcnsUpdateDescOID,
                new ApcSNMPScalar<Variable>(pcnsUpdateDescOID, MOAccessImpl.ACCESS_READ_ONLY, this));
    }

    /**
     * Reads one OID. The method is synchronized, so reads and setValue on the same object never
     * run at once. A chain of equality tests picks the branch. Any branch that fails, hits an
     * exception or meets an unmapped string leaves the starting value.
     */
    @SuppressWarnings("deprecation")
    @Override
    public synchronized AbstractVariable getValue(final OID instance) {
        logger.trace("getValueStart");

        // Default reply for any case that no branch below replaces, including an OID that neither
        // the constants nor any event claim.
        Object rVal = new OctetString("Loading...");
        if (instance.equals(PcnsSNMPData.hostnameOID)) {
            rVal = new OctetString(ApcServerName.getInstance().getName());
        } else if (instance.equals(PcnsSNMPData.pcnsVersionOID)) {
            // With no data source, the reply is a diagnostic text instead of the default.
            if (theDataSource == null) {
                rVal = new OctetString("theDataSource is null");
            } else {
                try {
                    final GetResult pversion = theDataSource.get(Omaha.ProductVersion.getObjectId());
                    // The version replaces the default only when the result is ready, has no error
                    // and holds a String; otherwise the reply stays at the default.
                    if (pversion.isReady() && !pversion.hasError() && pversion.getValue() instanceof String) {
                        rVal = new OctetString((String) pversion.getValue());
                    }
                } catch (final InvalidObjectIdException e) {
                    // Both lookup failures are logged and the default reply is kept.
                    logger.error("Unable to get Product Version" + e.getLocalizedMessage());
                } catch (final CommunicationException e) {
                    logger.error("Unable to get Product Version" + e.getLocalizedMessage());
                }
            }
        } else if (instance.equals(PcnsSNMPData.osVersionOID)) {
            OSVersionInfo osinfo = OSVersionInfo.getOSVersionInfo();
            // The OS name and version are joined by a single space into one string.
            rVal = new OctetString(osinfo.getName() + " " + osinfo.getVersion());
        } else if (instance.equals(PcnsSNMPData.javaVersionOID)) {
            // The java.version and java.vendor system properties are joined by one space.
            String val = System.getProperty("java.version") + " " + System.getProperty("java.vendor");
            rVal = new OctetString(val);
        }

        else if (instance.equals(PcnsSNMPData.modeOID)) {
            try {
                // Case-insensitive mapping: a missing key or "single" gives 1, "redundant" 2,
                // "parallel" 3 and "advanced" 4. Any other string assigns nothing, so the default
                // reply is returned.
                String mode = config.getString("NetworkManagementCard", "mode");
                if (mode == null) {
                    rVal = new Integer32(1);
                } else if (mode.equalsIgnoreCase("single")) {
                    rVal = new Integer32(1);
                } else if (mode.equalsIgnoreCase("redundant")) {
                    rVal = new Integer32(2);
                } else if (mode.equalsIgnoreCase("parallel")) {
                    rVal = new Integer32(3);
                } else if (mode.equalsIgnoreCase("advanced")) {
                    rVal = new Integer32(4);
                }
            } catch (final ConversionException e) {
                logger.error("Unable to get Mode:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.nmcPortOID)) {
            try {
                // A missing or unreadable port is caught together with conversion errors, logged,
                // and answered with the default reply.
                int port = config.getInt("NetworkManagementCard", "port");
                rVal = new Integer32(port);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get Port:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.nmcProtocolOID)) {
            try {
                // A missing key or "http" gives 1 and "https" gives 2, ignoring case; any other
                // string keeps the default reply.
                String protocol = config.getString("NetworkManagementCard", "protocol");
                if (protocol == null) {
                    rVal = new Integer32(1);
                } else if (protocol.equalsIgnoreCase("http")) {
                    rVal = new Integer32(1);
                } else if (protocol.equalsIgnoreCase("https")) {
                    rVal = new Integer32(2);
                }
            } catch (final ConversionException e) {
                logger.error("Unable to get NMC Protocol:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.pcnsProtocolOID)) {
            try {
                // Same http/https mapping as the card protocol above, but read from the Networking
                // section.
                String protocol = config.getString("Networking", "protocol");
                if (protocol == null) {
                    rVal = new Integer32(1);
                } else if (protocol.equalsIgnoreCase("http")) {
                    rVal = new Integer32(1);
                } else if (protocol.equalsIgnoreCase("https")) {
                    rVal = new Integer32(2);
                }
            } catch (final ConversionException e) {
                logger.error("Unable to get Networking Protocol:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.pcnsHttpPortOID)) {
            try {
                final int port = config.getInt("Networking", "httpPort");
                rVal = new Integer32(port);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get http Port:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.pcnsHttpsPortOID)) {
            try {
                final int port = config.getInt("Networking", "httpsPort");
                rVal = new Integer32(port);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get https Port:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.networkConfigOID)) {
            try {
                // A missing key or "IPV4" gives 1 and "IPV6" gives 2, ignoring case; any other
                // string keeps the default reply.
                final String networkConfig = config.getString("Networking", "NetworkConfig");
                if (networkConfig == null) {
                    rVal = new Integer32(1);
                } else if (networkConfig.equalsIgnoreCase("IPV4")) {
                    rVal = new Integer32(1);
                } else if (networkConfig.equalsIgnoreCase("IPV6")) {
                    rVal = new Integer32(2);
                }
            } catch (final ConversionException e) {
                logger.error("Unable to get Network Config:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.virtualInstallOID)) {
            // With no VirtualInstall key the reply is 1 and the virtual configuration manager is
            // never consulted.
            if (!config.containsKey("Networking", "VirtualInstall")) {
                rVal = new Integer32(1);
            } else {
                try {
                    final String virtualInstall = config.getString("Networking", "VirtualInstall");
                    // StringUtils.equalsIgnoreCase accepts null, so these four flags can be
                    // computed before the null check below without throwing. Each flag needs the
                    // value "VMWare" plus a particular answer from the virtual configuration
                    // manager.
                    boolean stndrdVMWare = (StringUtils.equalsIgnoreCase(virtualInstall, "VMWare")
                            && !services.getVirtualConfigurationManager().isNutanixSupported()
                            && !services.getVirtualConfigurationManager().isSimplivity());
                    boolean nutanix = (StringUtils.equalsIgnoreCase(virtualInstall, "VMWare")
                            && services.getVirtualConfigurationManager().isNutanixSupported());
                    boolean simplivity = (StringUtils.equalsIgnoreCase(virtualInstall, "VMWare")
                            && services.getVirtualConfigurationManager().isSimplivity());
                    boolean hyperflex = (StringUtils.equalsIgnoreCase(virtualInstall, "VMWare")
                            && services.getVirtualConfigurationManager().isHyperflex());
                    // The first matching branch wins. Example: "VMWare" with Nutanix support true
                    // makes stndrdVMWare false, the literal "Nutanix" test fails, and the reply is
                    // 5. The plain string "Nutanix" gives 4, "Hyper-V" 2, and anything unmatched
                    // 1.
                    if (virtualInstall == null) {
                        rVal = new Integer32(1);
                    } else if (virtualInstall.equalsIgnoreCase("Hyper-V")) {
                        rVal = new Integer32(2);
                    } else if (stndrdVMWare) {
                        rVal = new Integer32(3);
                    } else if (virtualInstall.equalsIgnoreCase("Nutanix")) {
                        rVal = new Integer32(4);
                    } else if (nutanix) {
                        rVal = new Integer32(5);
                    } else if (simplivity) {
                        rVal = new Integer32(6);
                    } else if (hyperflex) {
                        rVal = new Integer32(7);
                    } else {
                        rVal = new Integer32(1);
                    }

                } catch (final ConversionException e) {
                    logger.error("Unable to get Networking Protocol:" + e.getLocalizedMessage());
                }
            }
        } else if (instance.equals(PcnsSNMPData.shutdownCmdFileEnabledOID)) {
            try {
                // getAsInt32 encodes true as 1 and false as 2, the same pair validateValue accepts
                // for this OID.
                final boolean cmdFileEnabled = config.getBoolean("Shutdown", "shutdownCommandFileEnabled");
                rVal = getAsInt32(cmdFileEnabled);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get Shutdown Cmd File Enabled:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.shutdownCmdFileDelayOID)) {
            try {
                // getInt returns an int that is boxed to Integer here and unboxed again by the
                // Integer32 constructor.
                final Integer cmdFileDelay = config.getInt("Shutdown", "shutdownCommandFileDelay");
                rVal = new Integer32(cmdFileDelay);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get Shutdown Cmd File Delay:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.shutdownCmdFileOID)) {
            try {
                String cmdFile = config.getString("Shutdown", "shutdownCommandFile");
                // A missing path is reported as an empty string rather than the default reply.
                if (cmdFile == null) {
                    cmdFile = "";
                }
                rVal = new OctetString(cmdFile);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get Shutdown Cmd File :" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.shutdownCmdFileDurationOID)) {
            try {
                final Integer cmdFileDuration = config.getInt("Shutdown", "shutdownCommandFileDuration");
                rVal = new Integer32(cmdFileDuration);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get Shutdown Cmd File Duration:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.turnoffUPSOID)) {
            try {
                // Reported with the same encoding of 1 for true and 2 for false as the other
                // boolean settings.
                final boolean ups = config.getBoolean("Shutdown", "turnOffUps");
                rVal = getAsInt32(ups);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get turnoff UPS:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.turnOffSOGOID)) {
            try {
                final boolean sog = config.getBoolean("Shutdown", "turnOffSOG");
                rVal = getAsInt32(sog);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get turnoff SOG:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.runtimeRemainingThresholdOID)) {
            try {
                final Integer threshold = config.getInt("Shutdown", "runtimeRemainingThreshold");
                rVal = new Integer32(threshold);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get Shutdown runtime remaining threshold:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.runtimeRemainingCmdFileThresholdOID)) {
            try {
                final Integer threshold = config.getInt("Shutdown", "runtimeRemainingCmdFileThreshold");
                rVal = new Integer32(threshold);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("Unable to get Shutdown runtime remaining cmdfile threshold:" + e.getLocalizedMessage());
            }
        } else if (instance.equals(PcnsSNMPData.LoggingLevelOID)) {
            // Reports the name of this class logger's current level, such as INFO, which is not
            // necessarily the value stored as an override.
            rVal = new OctetString(logger.getLevel().name());
        } else if (instance.equals(pcnsCriticalFlagOID) || instance.equals(pcnsNetComsLostFlagOID)
                || instance.equals(pcnsNMCComsLostFlagOID) || instance.equals(pcnsUpdateAvailableFlagOID)) {
            // A flag is 1 when the trap generator's active map holds the trap OID that getTrapOID
            // gives for this instance, and 2 when it does not. This branch passes null for the
            // services argument of getInstance, while the branch below passes services.
            PcnsTrapGenerator classref = PcnsTrapGenerator.getInstance(thePermanentStorage, null);
            boolean active = classref.getActiveTraps().containsKey(getTrapOID(instance));
            rVal = getAsInt32(active);
        } else if (instance.equals(pcnsCriticalCauseOID) || instance.equals(pcnsUpdateDescOID)) {
            PcnsTrapGenerator classref = PcnsTrapGenerator.getInstance(thePermanentStorage, services);
            // The text OIDs return the message of the active trap task, or an empty string when
            // that trap is not active.
            PcnsTrapGeneratorTask task = classref.getActiveTraps().get(getTrapOID(instance));
            if (task != null) {
                rVal = new OctetString(task.getMsg());
            } else {
                rVal = new OctetString("");
            }
        } else {
            // Check configured events
            for (PcnsEvent evt : PcnsEvent.getAllEvents()) {
                if (evt.isSupportedOID(instance)) {
                    rVal = evt.getValue(instance);
                    break;
                }
            }
        }

        logger.trace("getValue: " + rVal);
        return (AbstractVariable) rVal;
    }

    /**
     * Returns an SNMP error code for a proposed write. The type is checked first (WRONG_TYPE),
     * then the value (BAD_VALUE). An OID matched by no branch and no event returns SUCCESS,
     * because the result starts at SUCCESS.
     */
    @Override
    public int validateValue(final OID instance, final Variable arg) {
        logger.debug("validateValue: " + arg);
        int rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
        // All three boolean settings use the same encoding, so an Integer32 of 1 or 2 passes and,
        // for example, 0 or 3 gets BAD_VALUE.
        if (instance.equals(PcnsSNMPData.shutdownCmdFileEnabledOID) || instance.equals(PcnsSNMPData.turnoffUPSOID)
                || instance.equals(PcnsSNMPData.turnOffSOGOID)) {
            if (!(arg instanceof Integer32)) {
                rVal = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
            } else {
                final int intval = ((Integer32) arg).toInt();
                if ((intval != 1) && (intval != 2)) {
                    rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
                }
            }
        } else if (instance.equals(PcnsSNMPData.shutdownCmdFileDelayOID)
                || instance.equals(PcnsSNMPData.shutdownCmdFileDurationOID)) {
            if (!(arg instanceof Integer32)) {
                rVal = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
            } else {
                final int intVal = ((Integer32) arg).toInt();
                // Both the delay and the duration are checked against the one range registered on
                // the validator, from 0 to 172800.
                IntRangeSetValidator validator = new IntRangeSetValidator(0);
                validator.add(0, 172800);
                if (validator.isValid(intVal)) {
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                } else {
                    rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
                }
            }

        } else if (instance.equals(PcnsSNMPData.shutdownCmdFileOID)) {
            if (!(arg instanceof OctetString)) {
                rVal = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
            } else {
                // The path is normalized here exactly as setValue normalizes it before storing, so
                // the text that is checked matches the text that is written. A blank path is
                // rejected before the validator is asked.
                String cmdFile = normalizeInputValues((OctetString) arg);
                final UserFilePathValidator validator = new UserFilePathValidator();

                if (StringUtils.isNotBlank(cmdFile) && validator.isValid(cmdFile, true)) {
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                } else {
                    rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
                }
            }
        } else if (instance.equals(PcnsSNMPData.runtimeRemainingThresholdOID)
                || instance.equals(PcnsSNMPData.runtimeRemainingCmdFileThresholdOID)) {
            if (!(arg instanceof Integer32)) {
                rVal = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
            } else {
                // Any non-negative threshold passes: 0 and 600 are accepted, while -1 gets
                // BAD_VALUE.
                final int intval = arg.toInt();
                if (intval >= 0) {
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                } else {
                    rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
                }
            }
        } else if (instance.equals(LoggingLevelOID)) {
            if (!(arg instanceof OctetString)) {
                rVal = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
            } else {
                String levelName = normalizeInputValues((OctetString) arg);
                // Level.toLevel with a null default returns null for an unknown name, so "warn"
                // and "clear" pass while "verbose" gets BAD_VALUE. The level names are compared
                // without regard to case.
                if (!StringUtils.equalsIgnoreCase(levelName, "clear")
                        && Level.toLevel(levelName, null) == null) {
                    rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
                }
            }

        } else {
            // The first event that claims the OID decides the result; later events are not asked.
            for (PcnsEvent evt : PcnsEvent.getAllEvents()) {
                if (evt.isSupportedOID(instance)) {
                    rVal = evt.validateValue(instance, arg);
                    break;
                }
            }
        }
        return rVal;
    }

    /**
     * <p>
     * Normalize the input from the user.
     * </p>
     * <p>
     * The Java String normalize uses Unicode Normalization Form KC which:
     * Compatibility Decomposition, followed by "Canonical Composition". "Compatibility Decomposition" is defined to mean
     * all characters are decomposed to their equivalent, including font variations. "Canonical Composition" is defined
     * to mean all characters are then composed back down to make efficient use of precomposed characters.
     * http://www.unicode.org/faq/normalization.html#9 http://www.unicode.org/reports/tr15/tr15-23.html figure 5
     * </p>
     * Blank values are returned unchanged.
     * 
     * @param octetString the value entered by the user.
     * @return the normalized octet string enter by the user
     */
    private String normalizeInputValues(@NonNull OctetString octetString) {
        // OctetString.toString gives the text form of the received bytes. Example: a path typed
        // with full-width letters, such as "ｃｍｄ.bat", comes back as "cmd.bat" after NFKC.
        String cmdFile = octetString.toString();
        if (StringUtils.isNotBlank(cmdFile)) {
            cmdFile = Normalizer.normalize(cmdFile, Normalizer.Form.NFKC);
        }
        return cmdFile;
    }

    /**
     * Applies one write and is synchronized like getValue. Each branch checks type and null again,
     * but only the boolean settings recheck the 1 or 2 value; ranges, blank paths and level names
     * rely on validateValue having run. The result starts at NO_SUCH_NAME, so an OID that no
     * branch or event handles is reported that way.
     */
    @Override
    public synchronized int setValue(final OID instance, final AbstractVariable value, final String user,
            final String ip) {
        logger.debug("setValue:" + value);
        int rVal = SnmpConstants.SNMP_ERROR_NO_SUCH_NAME;
        if (instance.equals(PcnsSNMPData.shutdownCmdFileEnabledOID)) {
            if (value == null || !(value instanceof Integer32)) {
                rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else {
                final Integer32 intVal = (Integer32) value;
                // The configuration stores the strings "true" and "false", which getBoolean in
                // getValue reads back and reports as 1 or 2.
                if (intVal.toInt() == 1) {
                    logSet("Shutdown", "shutdownCommandFileEnabled", "true", user, ip);
                    config.setProperty("Shutdown", "shutdownCommandFileEnabled", "true");
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                } else if (intVal.toInt() == 2) {
                    logSet("Shutdown", "shutdownCommandFileEnabled", "false", user, ip);
                    config.setProperty("Shutdown", "shutdownCommandFileEnabled", "false");
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                } else {
                    rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
                }
            }
        } else if (instance.equals(PcnsSNMPData.shutdownCmdFileDelayOID)) {
            if (value == null || !(value instanceof Integer32)) {
                rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else {
                final Integer32 intVal = (Integer32) value;
                logSet("Shutdown", "shutdownCommandFileDelay", Integer.toString(intVal.toInt()), user, ip);
                // Stored as an int; the range is not rechecked here.
                config.setProperty("Shutdown", "shutdownCommandFileDelay", intVal.toInt());
                rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
            }
        } else if (instance.equals(PcnsSNMPData.shutdownCmdFileOID)) {
            if (value == null || !(value instanceof OctetString)) {
                rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else {
                String cmdFile = normalizeInputValues((OctetString) value);
                // The normalized text is both logged and stored, so the audit message and the
                // configuration agree.
                logSet("Shutdown", "shutdownCommandFile", cmdFile, user, ip);
                config.setProperty("Shutdown", "shutdownCommandFile", cmdFile);
                rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
            }
        } else if (instance.equals(PcnsSNMPData.shutdownCmdFileDurationOID)) {
            if (value == null || !(value instanceof Integer32)) {
                rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else {
                final Integer32 intVal = (Integer32) value;
                logSet("Shutdown", "shutdownCommandFileDuration", Integer.toString(intVal.toInt()), user, ip);
                config.setProperty("Shutdown", "shutdownCommandFileDuration", intVal.toInt());
                rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
            }
        } else if (instance.equals(PcnsSNMPData.turnoffUPSOID)) {
            if (value == null || !(value instanceof Integer32)) {
                rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else {
                final Integer32 intVal = (Integer32) value;
                // Setting turnOffUps to true also stores turnOffSOG as false, so an SNMP set never
                // leaves both true. Setting it to false leaves turnOffSOG as it was. Only the
                // turnOffUps change goes through logSet.
                if (intVal.toInt() == 1) {
                    logSet("Shutdown", "turnOffUps", "true", user, ip);
                    config.setProperty("Shutdown", "turnOffUps", "true");
                    config.setProperty("Shutdown", "turnOffSOG", "false");
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                } else if (intVal.toInt() == 2) {
                    logSet("Shutdown", "turnOffUps", "false", user, ip);
                    config.setProperty("Shutdown", "turnOffUps", "false");
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                } else {
                    rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
                }
            }
        } else if (instance.equals(PcnsSNMPData.turnOffSOGOID)) {
            if (value == null || !(value instanceof Integer32)) {
                rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else {
                final Integer32 intVal = (Integer32) value;
                // Mirrors the branch above: turning turnOffSOG on also stores turnOffUps as false,
                // and only the turnOffSOG change is logged.
                if (intVal.toInt() == 1) {
                    logSet("Shutdown", "turnOffSOG", "true", user, ip);
                    config.setProperty("Shutdown", "turnOffSOG", "true");
                    config.setProperty("Shutdown", "turnOffUps", "false");
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                } else if (intVal.toInt() == 2) {
                    logSet("Shutdown", "turnOffSOG", "false", user, ip);
                    config.setProperty("Shutdown", "turnOffSOG", "false");
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                } else {
                    rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
                }
            }
        } else if (instance.equals(PcnsSNMPData.runtimeRemainingThresholdOID)) {
            if (value == null || !(value instanceof Integer32)) {
                rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else {
                final Integer32 intVal = (Integer32) value;
                // Calls the static six-argument logSet with the service manager's error handler,
                // which is the same thing the five-argument overload does.
                logSet("Shutdown", "runtimeRemainingThreshold", Integer.toString(intVal.toInt()), user, ip,
                        services.getApplicationErrorHandler());
                config.setProperty("Shutdown", "runtimeRemainingThreshold", intVal.toInt());
                rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
            }
        } else if (instance.equals(PcnsSNMPData.runtimeRemainingCmdFileThresholdOID)) {
            if (value == null || !(value instanceof Integer32)) {
                rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else {
                final Integer32 intVal = (Integer32) value;
                logSet("Shutdown", "runtimeRemainingCmdFileThreshold", Integer.toString(intVal.toInt()), user, ip);
                config.setProperty("Shutdown", "runtimeRemainingCmdFileThreshold", intVal.toInt());
                rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
            }
        } else if (instance.equals(LoggingLevelOID)) {
            if (value == null || !(value instanceof OctetString)) {
                rVal = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else {
                final String levelName = normalizeInputValues((OctetString) value);
                // "clear", in any case, removes the stored override and reloads logging from its
                // configuration source, restoring the level defined there.
                if (StringUtils.equalsIgnoreCase(levelName, "clear")) {
                    // Remove override property
                    config.clearProperty("SNMP", "Logging_Level_Override");
                    // need to reconfigure the logger here
                    LoggerContext context = (LoggerContext) LogManager.getContext(false);
                    context.reconfigure();
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                } else {
                    // Override the root logger level with the
                    // Logging_Level_Override setting
                    if (!logger.getLevel().equals(Level.toLevel(levelName))) {
                        config.setProperty("SNMP", "Logging_Level_Override", levelName);

                        LoggerContext context = (LoggerContext) LogManager.getContext(false);
                        AbstractConfiguration acontext = (AbstractConfiguration) context.getConfiguration();
                        LoggerConfig loggerConfig = acontext.getLoggerConfig("Root");

                        final Level levelObj = Level.toLevel(levelName);
                        loggerConfig.setLevel(levelObj);
                        context.updateLoggers(acontext);

                        // Add logger config changed listener
                        acontext.addListener(this);
                    }
                    rVal = SnmpConstants.SNMP_ERROR_SUCCESS;
                }
            }

        } else {
            // Writes for event OIDs are delegated to the first event that claims them, and that
            // event's return code is passed back.
            for (PcnsEvent evt : PcnsEvent.getAllEvents()) {
                if (evt.isSupportedOID(instance)) {
                    rVal = evt.setValue(instance, value, user, ip);
                    break;
                }
            }

        }
        return rVal;
    }

    void logSet(final String section, final String key, final String newValue, final String user,
            final String ip) {
        // Sends the audit message to the service manager's application error handler.
        logSet(section, key, newValue, user, ip, services.getApplicationErrorHandler());
    }

    static void logSet(final String section, final String key, final String newValue, final String user,
            final String ip, ApplicationErrorHandler errorHandler) {
        // The full value is written to the log file before the audit message is built.
        logger.info("SNMPSet " + section + "." + key + " to " + newValue);
        String temp = ip;
        int index = temp.indexOf("/");
        if (index != -1) {
            temp = temp.substring(0, index);
        }

        MessageFormat messageFormat = null;
        final Locale locale = Locale.getDefault();
        final ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);
        // Setup valid message format and put message in error handler if
        // possible
        messageFormat = new MessageFormat("");
        // The locale is set before applyPattern because MessageFormat uses the locale in effect
        // when the pattern is applied to build any number or date subformats.
        messageFormat.setLocale(locale);
        // The pattern comes from the web server resource bundle under the "SNMP.Set" key. It is
        // filled with the user, the trimmed address, the section, the key and the new value, in
        // that order as arguments 0 to 4.
        messageFormat.applyPattern(Utils.getResourceString(bundle, "SNMP.Set"));

        // The formatted message goes to the given error handler.
        errorHandler.put(messageFormat.format(new Object[] { user, temp, section, key, newValue }));
    }

    private Integer32 getAsInt32(final boolean val) {
        // Uses 1 for true and 2 for false, the pair the boolean settings accept in validateValue
        // and setValue.
        if (val) {
            return new Integer32(1);
        } else {
            return new Integer32(2);
        }
    }

    /**
     * Returns the trap OID associated with the specified instance.
     *
     * @param instance the specified instance.
     * @return trap OID associated with the specified instance.
     */
    private OID getTrapOID(final OID instance) {
        // A flag OID and its text OID share one trap OID, so the critical flag and critical cause
        // read the same active trap. getValue calls this only for the six status OIDs, so the null
        // return is not reached from there.
        if (instance.equals(pcnsCriticalFlagOID) || instance.equals(pcnsCriticalCauseOID)) {
            return PcnsTrapGenerator.pcnsCriticalEventActive;
        } else if (instance.equals(pcnsNetComsLostFlagOID)) {
            return PcnsTrapGenerator.pcnsNetworkComsLost;
        } else if (instance.equals(pcnsNMCComsLostFlagOID)) {
            return PcnsTrapGenerator.pcnsNMCComsLost;
        } else if (instance.equals(pcnsUpdateAvailableFlagOID) || instance.equals(pcnsUpdateDescOID)) {
            return PcnsTrapGenerator.pcnsUpdateAvailableTrap;
        }
        return null;
    }

    // Called when the logging configuration changes; drops the SNMP logging
    // level override.
    @Override
    public void onChange(Reconfigurable reconfigurable) {
        logger.debug("onChange");
        // Clears the stored override through the ServiceManager singleton rather than the config
        // field. The next constructor run then finds no Logging_Level_Override key and leaves the
        // logging configuration's own level in place.
        ServiceManager.getInstance().getConfigurationManager().clearProperty("SNMP", "Logging_Level_Override");
    }
}
