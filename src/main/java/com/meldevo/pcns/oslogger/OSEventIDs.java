/*
 * Holds the numeric event identifiers as string constants, grouped by hundreds: 1xx for server and
 * agent events, 2xx for UPS events and 3xx for environment monitoring. They are strings because
 * OperatingSystemEventLogger uses an event ID directly as a Log4j marker name, and falls back to
 * DEFAULT_EVENT_ID ("100") when the ID is blank. Not every number in a range is assigned; for
 * example 102, 202, 203 and 236 have no constant, so check a new ID against the existing ones
 * before adding it.
 */
package com.meldevo.pcns.oslogger;

@SuppressWarnings({ "JavadocType" })
public class OSEventIDs {
    /* Server events 1xx */
    public static final String DEFAULT_EVENT_ID = "100";
    public static final String MONITORING_STARTED = "101";
    public static final String CONFIGURATION_FAILURE_EVENT_ID = "103";
    public static final String WEBSERVER_PORT_BINDING_FAILURE_EVENT_ID = "104";
    public static final String WEBSERVER_START_FAILURE_EVENT_ID = "105";
    public static final String PHYSICAL_MACHINE_SHUTDOWN = "106";
    public static final String SHUTDOWN_STARTING = "107";
    public static final String SSH_ACTION_ERROR_EVENT_ID = "108";
    public static final String SSH_ACTION_TIMEOUT_EVENT_ID = "109";
    public static final String COMMAND_FILE_ERROR_EVENT_ID = "110";

    /* UPS Events 2XX */
    public static final String SINGLE_POWER_FAILED = "200";
    // In most 2xx pairs the even value marks the problem and the next odd value its resolution, as
    // with 200 and 201 or 228 and 229; a few, such as 212, 213, 216, 217 and 237 to 239, have no
    // partner.
    public static final String SINGLE_POWER_RESTORED = "201";
    public static final String RUNTIME_EXCEEDED = "204";
    public static final String RUNTIME_WITHIN_RANGE = "205";
    public static final String RUNTIME_REMAINING = "206";
    public static final String RUNTIME_REMAINING_CLEARED = "207";
    public static final String BATTERY_DISCHARGED = "208";
    public static final String BATTERY_CHARGE_IN_RANGE = "209";
    public static final String FAULT_BYPASS_ENABLED = "210";
    public static final String BYPASS_DISABLED = "211";
    public static final String BYPASS_ENABLED = "212";
    public static final String BYPASS_MANUAL_ENABLED = "213";
    public static final String BYPASS_CONTACTOR_FAILED = "214";
    public static final String BYPASS_CONTACTOR_OK = "215";
    public static final String COMMUNICATION_LOST_ON_BATTERY = "216";
    public static final String COMMUNICATION_LOST = "217";
    public static final String NET_COMMUNICATION_LOST = "218";
    public static final String COMMUNICATION_ESTABLISHED = "219";
    public static final String CANNOT_COMMUNICATE = "220";
    public static final String CANNOT_COMMUNICATE_RESOLVED = "221";
    public static final String MIN_REDUNDANCY_LOST = "222";
    public static final String MIN_REDUNDANCY_REGAINED = "223";
    public static final String PARALLEL_REDUNDANCY_LOST = "224";
    public static final String PARALLEL_REDUNDANCY_REGAINED = "225";
    public static final String MAX_INTERNAL_TEMP_EXCEEDED = "226";
    public static final String MAX_INTERNAL_TEMP_IN_RANGE = "227";
    public static final String OVERLOAD = "228";
    public static final String OVERLOAD_SOLVED = "229";
    public static final String LOW_BATTERY = "230";
    public static final String RETURN_FROM_LOW_BATTERY = "231";
    public static final String MULTIPLE_CRITICAL_EVENT = "232";
    public static final String MULTIPLE_CRITICAL_EVENT_RESOLVED = "233";
    public static final String SINGLE_OUTLET_OFF = "234";
    public static final String SINGLE_OUTLET_RESTORED = "235";
    public static final String UPS_OUTLET_TURN_OFF_INITIATED = "237";
    public static final String PARALLEL_SILCON_NOT_SUPPORTED = "238";
    public static final String POWER_OFF = "239";
    public static final String MIN_LOAD_CAPABILITY_LOST = "240";
    public static final String MIN_LOAD_CAPABILITY_REGAINED = "241";
    public static final String SINGLE_UPS_EVENT = "242";

    /* Environment Monitoring 3xx */
    public static final String ENVIRONMENT_COMMUNICATION_LOST = "300";
    // Every 3xx ID is paired: the even value is the lost or out-of-range state and the following
    // odd value is its return to normal.
    public static final String ENVIRONMENT_COMMUNICATION_ESTABLISHED = "301";
    // Probe and contact numbers follow a formula: temperature probe n is out of range at 300 + 2n,
    // humidity probe n at 304 + 2n, and contact n faults at 308 + 2n. So contact 3 gives 314, and
    // its normal state is 315.
    public static final String TEMP_OUT_OF_RANGE_PROBE_1 = "302";
    public static final String TEMP_IN_RANGE_PROBE_1 = "303";
    public static final String TEMP_OUT_OF_RANGE_PROBE_2 = "304";
    public static final String TEMP_IN_RANGE_PROBE_2 = "305";
    public static final String HUMIDITY_OUT_OF_RANGE_PROBE_1 = "306";
    public static final String HUMIDITY_IN_RANGE_PROBE_1 = "307";
    public static final String HUMIDITY_OUT_OF_RANGE_PROBE_2 = "308";
    public static final String HUMIDITY_IN_RANGE_PROBE_2 = "309";
    public static final String CONTACT_FAULT_1 = "310";
    public static final String CONTACT_NORMAL_1 = "311";
    public static final String CONTACT_FAULT_2 = "312";
    public static final String CONTACT_NORMAL_2 = "313";
    public static final String CONTACT_FAULT_3 = "314";
    public static final String CONTACT_NORMAL_3 = "315";
    public static final String CONTACT_FAULT_4 = "316";
    public static final String CONTACT_NORMAL_4 = "317";


    // The private constructor keeps the class a pure constant holder that is never instantiated.
    private OSEventIDs () {
    }
}
