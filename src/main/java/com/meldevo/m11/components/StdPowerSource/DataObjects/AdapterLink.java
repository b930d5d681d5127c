package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * Class definition for keys and names of parameters used by the adapter.
 *
 */
public class AdapterLink
{
    /** MD5 hash key name. */
    public static final String kMd5HashKeyName = "MD";

    /**
     * Full key prefix with the trailing '=', so a value starts right after it, e.g. "MD=" followed
     * by the hash.
     */
    public static final String kMd5HashFullKeyName = kMd5HashKeyName + "=";

    /** Each parameter name is separated by a ','. */
    public static final String kParameterDelimiter = ",";

    /** Firmware version parameter name. */
    public static final String kFirmwareVersion = "MV";

    /** Challenge string parameter name. */
    public static final String kChallengeString = "CS";

    /** Adapter control page name. */
    public static final String kAdapterControlPageUrl = "/macontrol.htm";

    /** Token parameter name. */
    public static final String kToken = "CI";

    /**
     * Form path that the control fields below are submitted to.
     */
    public static final String kAdapterControlPath = "/Forms/macontrol1";

    /**
     * Plain form of the shutdown control field; the next constant is the same name with each '_'
     * percent-encoded as %5f.
     */
    public static final String kTurnOffControl = "macontrol1_control_shutdown_1=";

    /**
     * URL-encoded twin of kTurnOffControl; keep the two spellings in step if the field name
     * changes.
     */
    public static final String kURLEncodedTurnOffControl = "macontrol1%5fcontrol%5fshutdown%5f1=";

    /**
     * Plain client configuration field name; its encoded twin follows.
     */
    public static final String kClientControl = "macontrol1_config_client_1=";

    /**
     * URL-encoded twin of kClientControl, '_' written as %5f.
     */
    public static final String kURLEncodedClientControl = "macontrol1%5fconfig%5fclient%5f1=";

    /**
     * Plain shutdown delay field name; its encoded twin follows.
     */
    public static final String kShutdownDelayControl = "macontrol1_maxctrl_shutdown_1=";

    /**
     * URL-encoded twin of kShutdownDelayControl, '_' written as %5f.
     */
    public static final String kEncodedShutdownDelayControl = "macontrol1%5fmaxctrl%5fshutdown%5f1=";

    /** Adapter status page name */
    public static final String kAdapterStatusPage = "mastatus";

    /** Adapter status page url */
    public static final String kAdapterStatusPageUrl = "/mastatus.htm";

    /** Uptime key name. */
    public static final String kUptimeKeyName = "SU";

    /** Reboot key name. */
    public static final String kRebootKeyName = "SR";

    /** Shutdown delay key name */
    public static final String kShutdownDelay = "SM";

    /** Ip address key name */
    public static final String kAdapterIpAddress = "PC";

    /** Target Address key name */
    public static final String kTargetAddress = "TA";

    /** Adapter Configuration page name. */
    public static final String kAdapterConfigPageUrl = "/maconfig.htm";

    /** Adapter Dependent devices */
    public static final String kListOfDependentDevices = "CL";

    /**
     * Splits the value of kListOfDependentDevices into single devices; it matches
     * kParameterDelimiter, so a device entry cannot itself hold a ','.
     */
    public static final String kDependentDevicesSeparator = ",";

    /** Adapter Version */
    public static final String kAdapterVersion = "MV";

    /** Adapter port */
    public static final String kAdapterPort = "PT";

}
