/*
 * Holds the section names and key strings used to read and write the application's INI
 * configuration, plus two numeric limits for SNMPv3 passphrases. All members are static constants,
 * so callers reference them directly and never need an instance.
 */
package com.meldevo.util.configservice;

/**
 * Final so it cannot be subclassed; every member is a compile-time constant.
 */
public final class ConfigurationKeys {

    // section headers
    public static final String GENERAL = "General";
    public static final String CREDENTIALS = "Credentials";
    public static final String SCHEDULED_SHUTDOWN = "ScheduledShutdown";
    /**
     * ConfigurationService clears this section in both the main and the backup INI each time it is
     * constructed, so entries stored under it do not survive a restart.
     */
    public static final String ERRORS = "Errors";
    public static final String LOST_COMMS = "LostComms";
    public static final String SMTP = "SMTP";
    public static final String CUSTOMER_EXPERIENCE_IMPROVEMENT = "CustomerExperienceImprovement";

    // SNMP section
    public static final String SNMP = "SNMP";
    public static final String SNMPv1 = "SNMPv1";
    public static final String DISCOVERY_PORT = "SNMP_DiscoveryPort";
    public static final String SNMPv1_ENABLED = "SNMPv1_Enabled";
    /**
     * Constants ending in an underscore act as prefixes: a further part is appended to each one to
     * form the full key.
     */
    public static final String SNMPv1_NAME_PROFILE_ = "SNMPv1_Name_Profile_";
    public static final String SNMPv1_ACCESSTYPE_PROFILE_ = "SNMPv1_AccessType_Profile_";
    public static final String SNMPv1_NMS_PROFILE_ = "SNMPv1_NMS_Profile_";

	// Logging level override
	public static final String LOGGING_LEVEL_OVERRIDE = "Logging_Level_Override";
	
    public static final String SNMPv3 = "SNMPv3";
    public static final String SNMPv3_ENABLED = "SNMPv3_Enabled";
    public static final String SNMPv3_NAME_PROFILE_ = "SNMPv3_Name_Profile_";
    public static final String SNMPv3_AUTH_PROTOCOL_PROFILE_ = "SNMPv3_AUTH_PROTOCOL_Profile_";
    public static final String SNMPv3_AUTH_PPHRASE_PROFILE_ = "SNMPv3_AUTH_PASSPHRASE_Profile_";
    public static final String SNMPv3_PRIV_PROTOCOL_PROFILE_ = "SNMPv3_PRIV_PROTOCOL_Profile_";
    public static final String SNMPv3_PRIV_PPHRASE_PROFILE_ = "SNMPv3_PRIV_PASSPHRASE_Profile_";
    public static final String SNMPv3_ACCESSTYPE_PROFILE_ = "SNMPv3_ACCESS_TYPE_Profile_";
    /**
     * These are the only int constants here; together they give the lower and upper passphrase
     * length values, 8 and 32.
     */
    public static final int SNMPv3_PASSPHRASE_Min = 8;
    public static final int SNMPv3_PASSPHRASE_Max = 32;
    /**
     * TrapReceiver_ is a prefix, and the underscore-led constants after it are suffixes. A trap
     * receiver key is built as prefix, then a part, then suffix, so TrapReceiver_ + part + _Port
     * yields a key ending in "_Port".
     */
    public static final String TrapReceiver = "TrapReceiver_";
    public static final String Enabled = "_Enabled";
    public static final String NMS = "_NMS";
    public static final String Port = "_Port";
    public static final String Type = "_Type";
    public static final String ProfileName = "_ProfileName";
    public static final String SendClearingTrap = "_SendClearingTrap";
    public static final String Delay = "_Delay";
    public static final String RepeatInterval = "_RepeatInterval";
    public static final String RepeatUntilCleared = "_RepeatUntilCleared";
    public static final String RepeatTimes = "_RepeatTimes";

    // credentials section
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String CREDENTIALS_ERROR = "credentials_error";

    // KS access section
    public static final String KS_ACCESS_DATA = "KS_Access_Data";

    // Scheduled shutdown section
    public static final String SCHEDULED_SHUTDOWN_NAME = "schedule_Name_";
    public static final String SCHEDULED_SHUTDOWN_START = "schedule_Start_";
    public static final String SCHEDULED_SHUTDOWN_DURATION = "schedule_Duration_Minutes_";
    public static final String SCHEDULED_SHUTDOWN_FREQUENCY = "schedule_Frequency_";
    public static final String SCHEDULED_SHUTDOWN_OUTLET_GROUPS = "schedule_Outlet_Groups_";

    // General section
    public static final String GENERAL_UI_LANGUAGE = "UI_Language";
	// Description of PowerChute
	public static final String PCBE_DESC = "PCBE_Description";


    // Lost Comms section
    public static final String RETRIES = "Retries";
    public static final String WRITE_TIMEOUT = "WriteTimeout";
    public static final String TIMEOUT = "Timeout";
    public static final String DEBUG = "Debug";

    // Credentials section
    public static final String SMTP_CREDENTIAL = "SmtpServerPassword";

    public static final String MODULE_PATH = "Module_Path";

    /**
     * The CEIP keys sit without a section header of their own; the CustomerExperienceImprovement
     * section name is declared near the top.
     */
    public static final String CEIP_ID = "CEIPRandomID";
    
    public static final String CEIP_ENABLED = "CEIPEnabled";
    public static final String CEIP_REPEAT = "CEIPRepeatInterval";
    
	public static final String AUTO_UPDATE_ENABLED = "AutoUpdateEnabled";
}
