/*
 * Reads and edits the SNMP settings: discovery port, SNMPv1 and SNMPv3 enable flags and profiles,
 * trap options for two event types, and trap receivers. GET takes the local engine ID from
 * permanent storage and the rest from the "SNMP" section of the ConfigurationManager into page
 * values or session attributes, with defaults for missing or unreadable keys, then renders. POST
 * checks the form token and, unless reset, parses the posted tables with autosave off and saves
 * once. The active accordion tab is carried through the session across the redirect.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaSNMPSettingsPage;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.snmp.PcnsBaseAgent;
import com.meldevo.pcns.snmp.PcnsTrapGenerator;
import com.meldevo.pcns.snmp.utils.ApcSNMPTrapNMS;
import com.meldevo.pcns.snmp.utils.ApcSNMPv1User;
import com.meldevo.pcns.snmp.utils.ApcSNMPv3User;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OctetString;

/**
 ***********************************************************
 *
 * This servlet pulls data about SNMP settings for the
 * PCNS agent and allows the user to modify that data.
 *
 ***********************************************************
 */
public class ConfigureSNMPSettings extends M11Servlet {

    /**
     * Column positions in each tab-separated SNMPv3 row posted by the page; a row must have
     * exactly six fields to be used.
     */
    private static final int NAME_IDX = 0;
    private static final int AUTH_PROTOCOL_IDX = 1;
    private static final int AUTH_PASS_IDX = 2;
    private static final int PRIV_PROTOCOL_IDX = 3;
    private static final int PRIV_PASS_IDX = 4;
    private static final int ACCESS_TYPE_IDX = 5;

    private static final Logger logger = LogManager.getLogger(ConfigureSNMPSettings.class);
    public static final String VALUE_SNMPDISCOVERYPORT = "SNMPDiscoveryPort";
    /**
     * Used both when the port key is absent and when reading it fails.
     */
    public static final int DEFAULT_SNMP_DISCOVERY_PORT = 161;
    public static final String VALUE_SNMPV1ENABLED = "SNMPV1Enabled";
    public static final String VALUE_SNMPV1PROFILES = "SNMPV1Profiles";
    /**
     * The *Return names are form fields carrying the edited tables as text rows, while the plain
     * names hold the loaded vectors as session attributes.
     */
    public static final String VALUE_SNMPV1PROFILESRETURN = "V1ProfilesReturn";
    public static final String VALUE_SNMPV3ENABLED = "SNMPV3Enabled";
    public static final String VALUE_SNMPV3PROFILES = "SNMPV3Profiles";
    public static final String VALUE_SNMPV3PROFILESRETURN = "V3ProfilesReturn";
    public static final String VALUE_CRITICALTRAPENABLED = "CriticalTrapEnabled";
    public static final String VALUE_COMMTRAPENABLED = "CommTrapEnabled";
    public static final String VALUE_TRAPRECEIVERS = "SNMPTrapReceivers";
    public static final String VALUE_TRAPRECEIVERSRETURN = "TrapReceiversReturn";

    /**
     * Holds the engine ID and is passed along when SNMPv3 users are read and written.
     */
    private IPermanentStorage thePermanentStorage;

    public ConfigureSNMPSettings(IPermanentStorage thePermanentStorage, ServiceManager theServiceManager) {
        super(theServiceManager);
        this.thePermanentStorage = thePermanentStorage;
    }

    @Override
    protected void doGet(PageContext pContext) throws ServletException, IOException {
        logger.debug("doGet");
        setFormToken(pContext.getRequest());
        // The tab is removed once read, so only the first GET after a post restores it.
        Object activeTabStr = pContext.getSession().getAttribute("activeAcc");

        if (activeTabStr != null) {
            pContext.setValue("activeAcc", activeTabStr);
            pContext.getSession().removeAttribute("activeAcc");
        }
        loadSettings(pContext);
        OmahaSNMPSettingsPage page = new OmahaSNMPSettingsPage(services);
        logger.debug("page made");
        pContext.writeHTML( page );
    }

    @Override
    protected void doPost(PageContext pContext) throws ServletException, IOException {
        if (!verifyFormToken(pContext)) {
            return;
        }

        // Handle resets.
        if (pContext.getPostQueryValue("resetSNMPSettings") == null) {
            // the AutoSave flag that setSettings turns off is put back as found, whatever it throws
            ConfigurationManager gdf = services.getConfigurationManager();
            boolean autoSave = gdf.isAutoSave();
            // If setSettings throws, for example on a non-numeric port, the exception leaves
            // doPost after the finally, so no activeAcc is stored and no redirect is sent.
            try { setSettings(pContext); } finally { gdf.setAutoSave(autoSave); }
            String activeAccStr = pContext.getPostQueryValue("activeAcc");
            // store this in the session so it is available after redirect
            pContext.getSession().setAttribute("activeAcc", activeAccStr);

        }
        // After processing POST, redirect to same page as GET.
        pContext.getResponse().sendRedirect( pContext.getResponse().encodeRedirectURL("/configuresnmpsettings") );
    }

    private void loadSettings(PageContext pContext) {
        logger.debug("loadSettings() - start");
        try {
            // A StorageEntryException or a null entry leaves localEngineID unset on the page
            // rather than failing the load.
            OctetString engID = (OctetString)thePermanentStorage.readData(PcnsBaseAgent.kComponentId, "localEngineID");
            if (engID != null) {
                pContext.setValue("localEngineID", engID.toString());
            }
        }
        catch (StorageEntryException ste) {
            logger.debug("No engineID in storage, making a new one");
        }
        try {
            ConfigurationManager gdf = services.getConfigurationManager();

            // Starts at 161 so a missing key, a missing element or a conversion failure all fall
            // back to the same value.
            int intSNMPPort = DEFAULT_SNMP_DISCOVERY_PORT;
            if (gdf.containsKey("SNMP", "SNMP_DiscoveryPort")) {
                try // to read the Discovery Port
                {
                    intSNMPPort = gdf.getInt("SNMP", "SNMP_DiscoveryPort");
                } catch (NoSuchElementException nsee) {
                    logger.error("Error getting the Discovery Port Value, using the default value: {}", DEFAULT_SNMP_DISCOVERY_PORT, nsee);
                } catch (ConversionException cee) {
                    logger.error("Error getting the Discovery Port Value, using the default value: {}", DEFAULT_SNMP_DISCOVERY_PORT, cee);
                }
            } else {
                logger.debug("Using default SNMP port");
            }
            pContext.setValue(VALUE_SNMPDISCOVERYPORT, intSNMPPort);

            // A missing key sets false, but a key that exists and cannot be read sets no value at
            // all.
            if (gdf.containsKey("SNMP", "SNMPv1_Enabled")) {
                try {
                    boolean snmpV1Enabled = gdf.getBoolean("SNMP", "SNMPv1_Enabled");
                    pContext.setValue(VALUE_SNMPV1ENABLED, snmpV1Enabled);
                } catch (NoSuchElementException nsee) {
                    logger.error("Error getting the v1 enabled flag", nsee);
                } catch (ConversionException cee) {
                    logger.error("Error getting the v1 enabled flag", cee);
                }
            } else {
                pContext.setValue(VALUE_SNMPV1ENABLED, false);
                logger.debug("Default SNMPv1 not enabled");
            }

            // Profiles go into the session rather than page values; the Return form fields later
            // carry them back in doPost.
            Vector<ApcSNMPv1User> users = PcnsBaseAgent.getSNMPv1ProfilesStatic(gdf);
            pContext.getSession().setAttribute(VALUE_SNMPV1PROFILES, users);

            if (gdf.containsKey("SNMP", "SNMPv3_Enabled")) {
                try {
                    boolean snmpV3Enabled = gdf.getBoolean("SNMP", "SNMPv3_Enabled");
                    pContext.setValue(VALUE_SNMPV3ENABLED, snmpV3Enabled);
                } catch (NoSuchElementException nsee) {
                    logger.error("Error getting the v3 enabled flag", nsee);
                } catch (ConversionException cee) {
                    logger.error("Error getting the v3 enabled flag", cee);
                }
            } else {
                pContext.setValue(VALUE_SNMPV3ENABLED, false);
                logger.debug("Default SNMPv3 not enabled");
            }

            Vector<ApcSNMPv3User> v3Users = PcnsBaseAgent.getSNMPv3UsersStatic(thePermanentStorage, gdf);
            pContext.getSession().setAttribute(VALUE_SNMPV3PROFILES, v3Users);

            // Keys are built as event type plus suffix, e.g. "UPSCriticalEvents_Delay" in the
            // "SNMP" section.
            final String EVENT_TYPES[] = {
                    "UPSCriticalEvents",
                    "LostCommsEvents"
            };
            // Fallbacks per field: false for the three flags, "0" for delay, "1" for repeat
            // interval, and an empty string for repeat times. Numbers go to the page as strings.
            for (String eventType : EVENT_TYPES) {
                try {
                    pContext.setValue(eventType + "_Enabled",
                            gdf.getBoolean("SNMP", eventType + "_Enabled"));
                } catch (NoSuchElementException nsee) {
                    pContext.setValue(eventType + "_Enabled", false);
                } catch (ConversionException cee) {
                    pContext.setValue(eventType + "_Enabled", false);
                }
                try {
                    pContext.setValue(eventType + "_SendClearingTrap",
                            gdf.getBoolean("SNMP", eventType + "_SendClearingTrap"));
                } catch (NoSuchElementException nsee) {
                    pContext.setValue(eventType + "_SendClearingTrap", false);
                } catch (ConversionException cee) {
                    pContext.setValue(eventType + "_SendClearingTrap", false);
                }
                try {
                    pContext.setValue(eventType + "_Delay",
                            gdf.getInt("SNMP", eventType + "_Delay").toString());
                } catch (NoSuchElementException nsee) {
                    pContext.setValue(eventType + "_Delay", "0");
                } catch (ConversionException cee) {
                    pContext.setValue(eventType + "_Delay", "0");
                }
                try {
                    pContext.setValue(eventType + "_RepeatInterval",
                            gdf.getInt("SNMP", eventType + "_RepeatInterval").toString());
                } catch (NoSuchElementException nsee) {
                    pContext.setValue(eventType + "_RepeatInterval", "1");
                } catch (ConversionException cee) {
                    pContext.setValue(eventType + "_RepeatInterval", "1");
                }
                try {
                    pContext.setValue(eventType + "_RepeatTimes",
                            gdf.getInt("SNMP", eventType + "_RepeatTimes").toString());
                } catch (NoSuchElementException nsee) {
                    pContext.setValue(eventType + "_RepeatTimes", "");
                } catch (ConversionException cee) {
                    pContext.setValue(eventType + "_RepeatTimes", "");
                }
                try {
                    pContext.setValue(eventType + "_RepeatUntilCleared",
                            gdf.getBoolean("SNMP", eventType + "_RepeatUntilCleared"));
                } catch (NoSuchElementException nsee) {
                    pContext.setValue(eventType + "_RepeatUntilCleared", false);
                } catch (ConversionException cee) {
                    pContext.setValue(eventType + "_RepeatUntilCleared", false);
                }
            }
            Vector<ApcSNMPTrapNMS> trapNMSs = PcnsTrapGenerator.getTrapNMSs(null);
            pContext.getSession().setAttribute(VALUE_TRAPRECEIVERS, trapNMSs);
        } catch (Exception ex) {
            logger.error("loadSettings error:", ex);
            throw ex;
        }
        logger.debug("loadSettings() - end");
    }

    private void setSettings(PageContext pContext) {
        logger.debug("setSettings - start()");
        int intNewPort = 0;

        ConfigurationManager gdf = services.getConfigurationManager();

        // Save the AutoSave flag.
        boolean autoSave = gdf.isAutoSave();
        // Turn off AutoSave.
        gdf.setAutoSave( false );

        // A missing or non-numeric port throws NumberFormatException here, before anything has
        // been saved; doPost then puts the autosave flag back.
        intNewPort = Integer.parseInt(pContext.getPostQueryValue(VALUE_SNMPDISCOVERYPORT));
        logger.debug("set SNMP port");
        gdf.setProperty("SNMP", "SNMP_DiscoveryPort", intNewPort);
        // Checkbox semantics: the field's presence means enabled, whatever its value.
        gdf.setProperty("SNMP", "SNMPv1_Enabled", pContext.getPostQueryValue(VALUE_SNMPV1ENABLED) != null);
        String profileStr = pContext.getPostQueryValue(VALUE_SNMPV1PROFILESRETURN);
        // When the field is absent the v1 profiles are left untouched. When it is present but
        // every row is rejected, an empty vector is passed on.
        if (profileStr != null) {
            // Rows are split on CRLF and fields on tab. An empty string gives one row with one
            // field, which fails the length check and is dropped.
            String[] profileStrs = profileStr.split("\r\n");
            Vector<ApcSNMPv1User> users = new Vector<ApcSNMPv1User>();

            for ( String v1Str : profileStrs) {
                String[] v1Parts = v1Str.split("\t");
                // Field 0 is the name, field 2 must name an AccessType constant exactly, and field
                // 1 is passed as the constructor's third argument. A bad AccessType drops only
                // that row.
                if (v1Parts.length == 3) {
                    try {
                        users.add(new ApcSNMPv1User(v1Parts[0],
                                ApcSNMPv1User.AccessType.valueOf(v1Parts[2]),
                                v1Parts[1]));
                    } catch (IllegalArgumentException e) {
                        logger.error("Error creating SNMPv1User for: {}", v1Parts[0]);
                    }
                } else {
                    logger.debug("invalid SNMPv1 user string returned with {} fields", v1Parts.length);
                }
            }
            logger.debug("Users received from UI");
            PcnsBaseAgent.setSNMPv1ProfilesStatic(users, gdf);
        }
        gdf.setProperty("SNMP", "SNMPv3_Enabled", pContext.getPostQueryValue(VALUE_SNMPV3ENABLED) != null);
        profileStr = pContext.getPostQueryValue(VALUE_SNMPV3PROFILESRETURN);
        if (profileStr != null) {
            String[] profileStrs = profileStr.split("\r\n");
            Vector<ApcSNMPv3User> users = new Vector<ApcSNMPv3User>();

            for ( String v1Str : profileStrs) {
                String[] v1Parts = v1Str.split("\t");
                if (v1Parts.length == 6) {
                    try {
                        // Both protocol names are upper-cased with the root locale, so their case
                        // in the post does not matter. The access type, however, must match its
                        // constant's case.
                        users.add(new ApcSNMPv3User(v1Parts[NAME_IDX],
                                ApcSNMPv3User.AuthProtocol.valueOf(StringUtils.toRootUpperCase(v1Parts[AUTH_PROTOCOL_IDX])),
                                v1Parts[AUTH_PASS_IDX],
                                ApcSNMPv3User.PrivProtocol.valueOf(StringUtils.toRootUpperCase(v1Parts[PRIV_PROTOCOL_IDX])),
                                v1Parts[PRIV_PASS_IDX],
                                ApcSNMPv1User.AccessType.valueOf(v1Parts[ACCESS_TYPE_IDX])));
                    } catch (IllegalArgumentException e) {
                        logger.error("Error creating SNMPv3User for : {}", v1Parts[NAME_IDX]);
                    }
                } else {
                    logger.debug("invalid SNMPv3 user string returned with {} fields", v1Parts.length);
                }
            }
            logger.debug("Users received from UI");
            PcnsBaseAgent.setSNMPv3UsersStatic(users, thePermanentStorage, gdf);
        }


        final String EVENT_TYPES[] = {
                "UPSCriticalEvents",
                "LostCommsEvents"
        };
        for (String eventType : EVENT_TYPES) {
            // Unlike the v1/v3 enable flags, these use Boolean.valueOf, so only the text "true"
            // (any case) gives true; absence or any other text gives false.
            Boolean enabledStr = Boolean.valueOf(pContext.getPostQueryValue(eventType + "_Enabled"));
            gdf.setProperty("SNMP", eventType + "_Enabled", enabledStr);
            enabledStr = Boolean.valueOf(pContext.getPostQueryValue(eventType + "_SendClearingTrap"));
            gdf.setProperty("SNMP", eventType + "_SendClearingTrap", enabledStr);
            String valueStr = pContext.getPostQueryValue(eventType + "_Delay");
            // Numeric fields are written, as the posted string, only when they parse as int;
            // otherwise the stored value is kept. For example "" or "5s" keeps the old value,
            // while "-1" is written.
            if (isInteger(valueStr)) {
                gdf.setProperty("SNMP", eventType + "_Delay", valueStr);
            }
            valueStr = pContext.getPostQueryValue(eventType + "_RepeatInterval");
            if (isInteger(valueStr)) {
                gdf.setProperty("SNMP", eventType + "_RepeatInterval", valueStr);
            }
            valueStr = pContext.getPostQueryValue(eventType + "_RepeatTimes");
            if (isInteger(valueStr)) {
                gdf.setProperty("SNMP", eventType + "_RepeatTimes", valueStr);
            }
            enabledStr = Boolean.valueOf(pContext.getPostQueryValue(eventType + "_RepeatUntilCleared"));
            gdf.setProperty("SNMP", eventType + "_RepeatUntilCleared", enabledStr);
        }

        profileStr = pContext.getPostQueryValue(VALUE_TRAPRECEIVERSRETURN);
        if (profileStr != null) {
            String[] profileStrs = profileStr.split("\r\n");
            Vector<ApcSNMPTrapNMS> users = new Vector<ApcSNMPTrapNMS>();

            for ( String v1Str : profileStrs) {
                String[] v1Parts = v1Str.split("\t");
                // Field 0 is parsed as a Boolean and passed last, field 2 as an Integer, and field
                // 3 as an SNMPType name. A non-numeric field 2 throws NumberFormatException, a
                // subclass of IllegalArgumentException, so that row is dropped too.
                if (v1Parts.length == 5) {
                    try {
                        users.add(new ApcSNMPTrapNMS(
                                v1Parts[1],
                                Integer.valueOf(v1Parts[2]),
                                ApcSNMPTrapNMS.SNMPType.valueOf(v1Parts[3]),
                                v1Parts[4],
                                Boolean.valueOf(v1Parts[0])));
                    } catch (IllegalArgumentException e) {
                        logger.error("Error creating ApcSNMPTrapNMS for: {}", v1Parts[1]);
                    }
                } else {
                    logger.debug("invalid trapReceiver user string returned with {} fields", v1Parts.length);
                }
            }
            logger.debug("Trap Receivers received from UI");
            PcnsTrapGenerator.setTrapNMSs(users);
        }
        // A single save writes every property set above.
        gdf.save();
        // Autosave is turned back on only if it was on at entry; doPost's finally also restores
        // the flag it read.
        if (autoSave) {
            // Restore the AutoSave flag.
            gdf.setAutoSave( true );
        }
    }

    /**
     * parseInt decides: null, empty, surrounding spaces and values outside int range give false,
     * while a leading "+" or "-" is accepted.
     */
    private boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
