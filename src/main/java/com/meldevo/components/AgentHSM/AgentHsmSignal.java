package com.meldevo.components.AgentHSM;

/**
 * The signals that the agent's UPS state machine (IAgentHsm.fireHsmEvent) takes: the host and
 * the MicroLink power source tell it of their start, the MicroLink slave of the communication
 * with the UPS, and the UPS signal generator of what the UPS reports.
 */
public enum AgentHsmSignal
{
    /**
     * The machine's signal numbers come from these ordinals, so inserting a constant renumbers
     * every one after it. UNKNOWN and M11_STARTED move no state.
     */
    UNKNOWN,
    M11_STARTED,
    INITIALISING_COMM,
    COMMS_EST,
    COMMS_LOST,
    UPS_ONLINE,
    UPS_HIGH_EFFICIENCY,
    UPS_POWERFAIL,
    UPS_BYPASS,
    UPS_BYPASS_FAULT,
    UPS_BYPASS_COMANDED,
    UPS_BYPASS_MAINTENANCE,
    UPS_BYPASS_FAILURE,
    UPS_OFF,
    UPS_SELFTEST_START,
    UPS_SELFTEST_END,
    UPS_CALIBRATION_START,
    UPS_CALIBRATION_END,
    BATT_DISCHARGED,
    BATT_NOT_DISCHARGED
}
