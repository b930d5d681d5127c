package com.meldevo.pcns.configservice;

import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;

/**
 * Class holding the list of keys for configurations settings.
 * 
 **/
public final class ConfigurationKeys
{ 

    /* Sections */	
    /**
     * The section label for Network Management Card configuration.
     */
    public static final String NETWORK_MANAGEMENT_CARD = "NetworkManagementCard";
    /**
     * The section label for Event Log configuration.
     */
    public static final String EVENT_LOG = "EventLog";
    /**
     * The section label for Shutdown configuration.
     */
    public static final String SHUTDOWN = "Shutdown";
    /**
     * The section label for Advanced configuration.
     */
    public static final String ADVANCEDCONFIG = "AdvancedConfig";
    /** Index of the first power source, whose data the psaggregator rules read for the default shutdown. */
    public static final int DEFAULTSHUTDOWNINDEX = 0;
    /**
     * The section label for Networking configuration.
     */
    public static final String NETWORKING = "Networking";
    /**
     * The section label for Event configuration.
     */
    public static final String EVENTS = "Events";
    /**
     * The section label for Software Update configuration.
     */
    public static final String SOFTWARE_UPDATE = "SoftwareUpdate";

    /* Event Log properties */
    /**
     * The property which identifies the maximum size in bytes of a log file. This property belongs in the section identified by 
     *  {@link: ConfigurationKeys#EVENT_LOG}
     */
    public static final String LOG_SIZE = "logsize";
    /**
     * The property which identifies the event log's file name. This property belongs in the section identified by 
     *  {@link: ConfigurationKeys#EVENT_LOG}
     */
    public static final String LOG_FILE = "logfile";


    /* Networking properties */
    /**
     * The fully qualified hostname or IP address of the PC on which the software is running. This property belongs in the section identified by 
     *  {@link: ConfigurationKeys#NETWORKING}
     */
    public static final String LOCAL_HOST_ADDRESS="localHostAddress";
    /**
     * The protocol for the web browser. This property belongs in the section identified by 
     *  {@link: ConfigurationKeys#NETWORKING}. This will either be {@link: ConfigurationKeys#PROTOCOL_HTTP} or {@link: ConfigurationKeys#PROTOCOL_HTTPS}
     */
    public static final String PROTOCOL = "protocol";
    /**
     * The Secure Hyper Text Transfer Protocol. This value for this key should be one of the supported values for {@link: ConfigurationKeys#PROTOCOL}. 
     */
    public static final String PROTOCOL_HTTPS = "https";
    /**
     * The insecure Hyper Text Transfer Protocol. This value for this key should be one of the supported values for {@link: ConfigurationKeys#PROTOCOL}.
     */
    public static final String PROTOCOL_HTTP = "http";
    /**
     * The port that the web browser will use. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}. 
     * This value should be an integer in the inclusive range 0 to 65535.
     */
    public static final String HTTP_PORT = "httpPort";
    /**
     * The port that the secure web browser will use. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}. 
     * This value should be an integer in the inclusive range 0 to 65535.
     */
    public static final String HTTPS_PORT = "httpsPort";
    /**
     * The current mode. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}. This will, for example, 
     * have the values in  {@link: ConfigurationKeys#MODE_REDUNDANT} or {@link: ConfigurationKeys#MODE_PARALLEL}.
     */
    public static final String MODE = "mode";
    /* That there is a single network management card and system is currently functioning. */
    /**
     * This value should be one of the supported values for {@link: ConfigurationKeys#MODE}. 
     */
    public static final String MODE_SINGLE = "single";
    /**
     * This value should be one of the supported values for {@link: ConfigurationKeys#MODE}. 
     */
    public static final String MODE_REDUNDANT = "redundant";
    /**
     * This value should be one of the supported values for {@link: ConfigurationKeys#MODE}. 
     */
    public static final String MODE_PARALLEL = "parallel";
    /**
     * The IP address of the first Network Management Card. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}. 
     * There are constants defined the for IP address of any network management card. See   {@link: ConfigurationKeys#IP2},   {@link: ConfigurationKeys#IP3},   {@link: ConfigurationKeys#IP4},   {@link: ConfigurationKeys#IP5},   {@link: ConfigurationKeys#IP6},   {@link: ConfigurationKeys#IP7},   {@link: ConfigurationKeys#IP8},   {@link: ConfigurationKeys#IP9}.
     */
    public static final String IP1 = "IP_1";
    /**
     * The IP address of the second Network Management Card. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */	
    public static final String IP2 = "IP_2";
    /**
     * The IP address of the third Network Management Card. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP3 = "IP_3";
    /**
     * The IP address of the forth Network Management Card. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP4 = "IP_4";
    /**
     * The IP address of the fifth Network Management Card. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP5 = "IP_5";
    /**
     * The IP address of the sixth Network Management Card. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP6 = "IP_6";
    /**
     * The IP address of the seventh Network Management Card. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP7 = "IP_7";
    /**
     * The IP address of the eighth Network Management Card. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP8 = "IP_8";
    /**
     * The IP address of the ninth Network Management Card. This property belongs in the section identified by  {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP9 = "IP_9";
    /**
     * The port of the network management cards. This property belongs in the section identified by  {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String NMC_PORT = "port";
    /**
     * The user name for the network management cards. This property belongs in the section identified by  {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String USERNAME="username";
    /**
     * The recorded password for the network management cards. This property belongs in the section identified by  {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String PASSWORD="password";
    /**
     * The recorded authentication pharse for the network management cards. This property belongs in the section identified by  {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String AUTHENTICATION_PHRASE="authenticationPhrase";
    /**
     * The IP address of the first Network Management Card outlet. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}. 
     * There are constants defined the for IP address of any network management card. See   {@link: ConfigurationKeys#IP2_OUTLET},   {@link: ConfigurationKeys#IP3_OUTLET},   {@link: ConfigurationKeys#IP4_OUTLET},   {@link: ConfigurationKeys#IP5_OUTLET},   {@link: ConfigurationKeys#IP6_OUTLET},   {@link: ConfigurationKeys#IP7_OUTLET},   {@link: ConfigurationKeys#IP8_OUTLET},   {@link: ConfigurationKeys#IP9_OUTLET}.
     */
    public static final String IP1_OUTLET = "IP_1_Outlet";
    /**
     * The IP address of the second Network Management Card outlet. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */	
    public static final String IP2_OUTLET = "IP_2_Outlet";
    /**
     * The IP address of the third Network Management Card outlet. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP3_OUTLET = "IP_3_Outlet";
    /**
     * The IP address of the forth Network Management Card outlet. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP4_OUTLET = "IP_4_Outlet";
    /**
     * The IP address of the fifth Network Management Card outlet. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP5_OUTLET = "IP_5_Outlet";
    /**
     * The IP address of the sixth Network Management Card outlet. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP6_OUTLET = "IP_6_Outlet";
    /**
     * The IP address of the seventh Network Management Card outlet. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP7_OUTLET = "IP_7_Outlet";
    /**
     * The IP address of the eighth Network Management Card outlet. This property belongs in the section identified by {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP8_OUTLET = "IP_8_Outlet";
    /**
     * The IP address of the ninth Network Management Card outlet. This property belongs in the section identified by  {@link: ConfigurationKeys#NETWORKING}.
     */
    public static final String IP9_OUTLET = "IP_9_Outlet";
    /**
     * If the flag is set, then secure connections without the PCNS certificate installed on them will be accepted.
     */
    public static final String ACCEPT_CERTS="acceptCerts";
    /**
     * The flag indicating whether to enrol with the network management card.
     */
    public static final String AUTO_ENROLE = "enrolWithNMC";
    /**
     * The auto enrol values.
     */
    public static final boolean DEFAULT_AUTO_ENROL = true;

    /* Shutdown Properties */

    /**
     * This is the Shutdown section configuration item that indicates which command that should be executed when the UPS is shutting down. An empty string means no command file will be executed.
     */
    public static final String SHUTDOWN_COMMAND = "shutdownCommand";
    /**
     * This is the Shutdown section configuration item that indicates how long the command should execute for before it is forceably terminated.
     */
    public static final String SHUTDOWN_COMMAND_DURATION = "shutdownCommandDuration";
    /**
     * This is the Shutdown section configuration item that indicates which command file should be used when the UPS is shutting down.  An empty string means no command file will be executed.
     */
    public static final String SHUTDOWN_COMMAND_FILE = "shutdownCommandFile";
    /**
     * This is the Shutdown section configuration item that indicates how long the command file should execute for before it is forcibly terminated.
     */
    public static final String SHUTDOWN_COMMAND_FILE_DURATION = "shutdownCommandFileDuration";
    /**
     * This is the Shutdown section configuration item that is the delay in seconds (after PCNS starts shutdown) before the ShutdownExecutable is launched
     */
    public static final String SHUTDOWN_DELAY = "shutdownDelay";
    /**
     * This is the Shutdown section configuration item that indicates whether the UPS voltage should be removed (true) or not (false)
     */
    public static final String TURN_OFF_UPS = "turnOffUps";
    /**
     * This is the Shutdown section configuration item that is the delay in seconds after a power failure event before the UPS is shut down. A value of -1 represents no delay.
     */
    public static final String TURN_OFF_UPS_DELAY = "turnOffUpsDelay";
    /**
     * This is the Shutdown section configuration item that indicates whether a software open gateway (true) or not (false)
     */
    public static final String TURN_OFF_SOG = "turnOffSOG";
    /**
     * This is the Shutdown section configuration item that indicates whether a shutdown command file should or should not be executed when the UPS is shutting down.
     */
    public static final String SHUTDOWN_COMMAND_FILE_ENABLED = "shutdownCommandFileEnabled";

    /**
     * This is the Shutdown section configuration item that is the delay in seconds after a power failure event before the file is shutdown.  A value of -1 represents no delay.
     */
    public static final String SHUTDOWN_COMMAND_FILE_DELAY = "shutdownCommandFileDelay";

    /* Software Update properties */
    /**
     * This is the SoftwareUpdate section configuration item that indicates whether software update's automatic check functionality is on (true) or not (false).
     */
    public static final String ENABLE_UPDATE_CHECK =  "enableUpdateCheck";
    /**
     * This is the SoftwareUpdate section configuration item that indicates the URL to use when carrying out a software update.
     */
    public static final String UPDATE_SERVER_URL = "updateServerURL";
    /**
     * This is the SoftwareUpdate section configuration item that indicates how frequently (in seconds) to check for updates if the check functionality is enabled.
     */
    public static final String UPDATE_INTERVAL = "updateCheckInterval";
    /**
     * This is the SoftwareUpdate section configuration item that holds a fake product version used for downloading a specific version of the release notes.
     * This is used together with {@link ConfigurationKeys#DEV_BUILD}
     */
    public static final String FAKE_PRODUCT_VERSION = "fakeProductVersion";
    /**
     * This is the SoftwareUpdate section configuration item that indicates that the build is a developer build and uses the specified {@link ConfigurationKeys#FAKE_PRODUCT_VERSION}
     * when downloading the release notes (this is used so that the product version always downloads the correct release notes)
     */
    public static final String DEV_BUILD =  "devBuild";

    /* Class members */

    /* Suffixes and prefix used to build the per-event property keys. */
    private static final String ENABLE_LOGGING = "_enableLogging";

    private static final String ENABLE_COMMAND_FILE = "_enableCommandFile"; 
    private static final String COMMAND_FILE_PATH = "_commandFilePath"; 
    private static final String COMMAND_FILE_DELAY = "_commandFileDelay"; 
    private static final String COMMAND_FILE_DURATION = "_commandFileDuration";

    private static final String ENABLE_SHUTDOWN = "_enableShutdown";
    private static final String EVENT_SHUTDOWN_DELAY = "_shutdownDelay"; 

    private static final String EVENT = "event_";

    public static final String POWERFAILED_TURNOFFUPS ="SinglePowerFailed_turnOffUps";

    /**
     * vCenter plug-in keys of the HostConfigSettings section, and the
     * two values the plug-in type takes.
     */
    public static final String ENABLE_PLUGIN = "enable_plugin";
    public static final String PLUGIN_TYPE = "plugin_type";
    public static final String PLUGIN_EXTENSION_KEY = "plugin_extension_key";
    public static final String WEB_CLIENT_PLUGIN = "webclient";
    public static final String LEGACY_PLUGIN = "legacy";

    /**
     * @return the keys of the i-th OVC in the SimplivityClusterDetails section
     */
    public static String getOvcNameKey(int i){
        return "ovc_name_" + i;
    }

    public static String getOvcIPKey(int i){
        return "ovc_ip_" + i;
    }

    public static String getOvcHostKey(int i){
        return "ovc_host_" + i;
    }

    /**
     * @return the keys of the i-th CVM in the HyperflexClusterDetails section
     */
    public static String getCvmNameKey(int i){
        return "cvm_name_" + i;
    }

    public static String getCvmHostKey(int i){
        return "cvm_host_" + i;
    }

    /**
     * @return the section of the i-th advanced UPS setup
     */
    public static String getAdvancedSetupKey(int i){
        return "advanced_ups_setup_" + i;
    }

    //replace event name value comming to configuration service from Muii to pcns ID text,
    //it is because configuration service cann't manage '.',below method take care of it 
    private String replaceDots(String aEventName)
    {
        // Dots in event names become underscores because the configuration service cannot handle
        // '.' in keys; for example "a.b" becomes "a_b".
        return aEventName .replace('.', '_');
    }
    /**
     * Holds the ID of the event this object refers to. 
     */
    private String eventId; 
    /**
     * The standard constructor.
     * 
     * @param anEventId an identifier for an event. See the {@link: com.meldevo.m11.ds.events.flexEvents}         for
     * list of available event identifiers. 
     * 
     * @throws IllegalArgumentException if anEventId is null or is}          {@link: java.lang.String#isEmpty()}
     */
    public ConfigurationKeys(String anEventId) throws IllegalArgumentException
    {
        if (anEventId == null || anEventId.isEmpty())
        {
            throw new IllegalArgumentException(
                    "eventId cannot be null or blank, and must be supported");
        }
        else
        {
        	// The id is stored with dots already replaced, so comparisons against enum names below
        	// only match names that contain no dots.
        	eventId = replaceDots(anEventId );
        }
    }

    /**
     * This builds a dotted "section.key" name, for example getPropertyName(NETWORKING, PROTOCOL)
     * gives "Networking.protocol".
     */
    public static String getPropertyName(String section, String key){
        return section + "." + key;
    }

    /**
     * Maps a zero-based card index to its key, so 0 gives "IP_1". Any index outside 0 to 8 also
     * falls back to IP1.
     */
    public static String getNMCAddressKey (int i){
        switch (i) {
        case 0:
            return IP1;
        case 1:
            return IP2;
        case 2:
            return IP3;
        case 3:
            return IP4;
        case 4:
            return IP5;
        case 5:
            return IP6;
        case 6:
            return IP7;
        case 7:
            return IP8;
        case 8:
            return IP9;
        }
        return IP1;
    }

    /**
     * Maps a zero-based index to the outlet key, so 0 gives "IP_1_Outlet". Any index outside 0 to
     * 8 falls back to IP1_OUTLET.
     */
    public static String getOutletGroupKey (int i){
        switch (i) {
        case 0:
            return IP1_OUTLET;
        case 1:
            return IP2_OUTLET;
        case 2:
            return IP3_OUTLET;
        case 3:
            return IP4_OUTLET;
        case 4:
            return IP5_OUTLET;
        case 5:
            return IP6_OUTLET;
        case 6:
            return IP7_OUTLET;
        case 7:
            return IP8_OUTLET;
        case 8:
            return IP9_OUTLET;
        }
        return IP1_OUTLET;
    }


    /**
     * Gets the key for enabling logging. 
     * @return the key from the {@link: ConfigurationKeys#EVENTS} section responsible for enabling logging for the event 
     *  referenced by this class.
     */
    public String getEnableLoggingKey(){
        // SinglePowerFailed keys have no "event_" prefix, so this gives
        // "SinglePowerFailed_enableLogging". Other events get "event_<id>_enableLogging".
        if(eventId.equals(MultipleEvent.SinglePowerFailed.name())){
            return eventId + ENABLE_LOGGING;
        }else{
            return EVENT + eventId  + ENABLE_LOGGING;
        }
    }

    /**
     * Gets the associated section.
     * 
     * @return the associated section: {@link: ConfigurationKeys#SHUTDOWN} for the ShutdownEvents value of ShutdownStarting,
     * {@link: ConfigurationKeys#ADVANCEDCONFIG} for the MultipleEvent value of SinglePowerFailed, and
     * {@link: ConfigurationKeys#EVENTS} for any other event.
     */
    public String getSection() {
        // ShutdownStarting is checked first and maps to the Shutdown section; every unrecognised
        // id maps to Events.
        if(eventId.equals(ShutdownEvents.ShutdownStarting.name())) {
            return SHUTDOWN;
        } else if (eventId.equals(MultipleEvent.SinglePowerFailed.name())) { 
            return ADVANCEDCONFIG;
        }
        else {
            return EVENTS;
        }
    }

    /**
     * Gets the key for enabling a command file. 
     * 
     * @return the key from the {@link: ConfigurationKeys#EVENTS} section responsible for enabling a command file associated with a Shutdowner instruction or 
     * the key for enabling a shutdown command file.
     */
    public String getEnableCommandFileKey(){
        // ShutdownStarting uses the fixed Shutdown-section keys, SinglePowerFailed is unprefixed,
        // and all other events get the "event_" prefix. The next three key getters follow the same
        // order.
        if(eventId.equals(ShutdownEvents.ShutdownStarting.name())) {
            return SHUTDOWN_COMMAND_FILE_ENABLED;
        } else if (eventId.equals(MultipleEvent.SinglePowerFailed.name())) { 
            return eventId + ENABLE_COMMAND_FILE;
        } else{
            return EVENT + eventId + ENABLE_COMMAND_FILE;
        }
    }

    /**
     * Gets the key for getting the command file's path.
     * 
     * @return the key from the {@link: ConfigurationKeys#EVENTS} section responsible for determine if a command file can be executed by a Shutdowner instruction or if the event is
     * the shutdown command file.
     */
    public String getCommandFilePathKey(){
        if(eventId.equals(ShutdownEvents.ShutdownStarting.name())) {
            return SHUTDOWN_COMMAND_FILE;
        } else if (eventId.equals(MultipleEvent.SinglePowerFailed.name())) { 
            return eventId + COMMAND_FILE_PATH;
        }else {

            return EVENT + eventId + COMMAND_FILE_PATH;
        }
    }

    /**
     * Gets the key used for the delay in seconds before executing the command file. 
     * @return the key used for the delay in seconds before executing the command file if an event is other than the shutdown command file.
     */
    public String getCommandFileDelayKey(){
        if(eventId.equals(ShutdownEvents.ShutdownStarting.name())) {
            return SHUTDOWN_COMMAND_FILE_DELAY;
        } 
        else if (eventId.equals(MultipleEvent.SinglePowerFailed.name())) {
            return eventId + COMMAND_FILE_DELAY;
         }
         else{
            return EVENT + eventId + COMMAND_FILE_DELAY;
        }
    }

    /**
     * Gets the key used for the duration in seconds before terminating the command file. 
     * @return the key used for the duration in seconds before terminating the command file if an event is other than the shutdown command file. Note that,
     * this is not in the Shutdowner instruction area of the configuration.
     */
    public String getCommandFileDurationKey(){
        if(eventId.equals(ShutdownEvents.ShutdownStarting.name()))  {
            return SHUTDOWN_COMMAND_FILE_DURATION;
        } 
        else if (eventId.equals(MultipleEvent.SinglePowerFailed.name())) {
            return eventId + COMMAND_FILE_DURATION;
         }
         else{
            return EVENT + eventId + COMMAND_FILE_DURATION;
        }
    }

    /**
     * SinglePowerFailed reuses the Shutdown key name with an underscore, giving
     * "SinglePowerFailed_turnOffUps", which equals POWERFAILED_TURNOFFUPS. ShutdownStarting has no
     * special case here and so gets the "event_" prefix.
     */
    public String getEnableShutdownKey(){
        if(eventId.equals(MultipleEvent.SinglePowerFailed.name())){
            return eventId + "_"+ TURN_OFF_UPS;
        }
        
        return EVENT + eventId + ENABLE_SHUTDOWN;
    }

    /**
     * For SinglePowerFailed this gives "SinglePowerFailed_turnOffUpsDelay"; other events give
     * "event_<id>_shutdownDelay".
     */
    public String getShutdownDelayKey(){
        if(eventId.equals(MultipleEvent.SinglePowerFailed.name())){
            return eventId + "_"+ TURN_OFF_UPS_DELAY;
        }
        
        return EVENT + eventId + EVENT_SHUTDOWN_DELAY;
    }
}
