package com.meldevo.components.AgentHSM;

/**
 * The transitions of the agent's UPS state machine that its listeners
 * (IAgentHsmStateTransitionListener) are told of. XXX_TO_&lt;state&gt; is sent when the state is
 * entered, &lt;state&gt;_TO_XXX when it is left, and &lt;state&gt;_TO_&lt;state&gt; in place of XXX_TO_&lt;state&gt;
 * when the machine comes from that state.
 */
public enum StateTransitionSignal
{
    /**
     * Sent in place of XXX_TO_COMM_EST only when the machine comes from INIT_COMM_STATE.
     */
    INIT_TO_COMM_EST,
    XXX_TO_COMM_EST,
    /**
     * Comm lost has no exit signal; leaving it is seen only through the entry of the next state.
     */
    XXX_TO_NO_COMM,
    /**
     * Power fail has no exit signal, so leaving it is told only as POWERFAIL_TO_ONLINE or
     * POWERFAIL_TO_LOW_BATT.
     */
    XXX_TO_POWERFAIL,
    POWERFAIL_TO_ONLINE,
    POWERFAIL_TO_LOW_BATT,
    XXX_TO_LOW_BATT,
    LOW_BATT_TO_XXX,
    LOW_BATT_TO_ONLINE,
    LOW_BATT_TO_BATT_DISCHARGED_MODE,
    XXX_TO_BATT_DISCHARGED_MODE,
    BATT_DISCHARGED_MODE_TO_XXX,
    XXX_TO_HIGH_EFFICIENCY_MODE,
    HIGH_EFFICIENCY_MODE_TO_XXX,
    XXX_TO_BYPASS,
    BYPASS_TO_XXX,
    XXX_TO_BYPASS_FAULT,
    BYPASS_FAULT_TO_XXX,
    XXX_TO_BYPASS_COMMANDED,
    BYPASS_COMMANDED_TO_XXX,
    XXX_TO_BYPASS_MAINTENANCE,
    BYPASS_MAINTENANCE_TO_XXX,
    XXX_TO_BYPASS_FAILURE,
    BYPASS_FAILURE_TO_XXX,
    XXX_TO_SELF_TEST_PENDING,
    SELF_TEST_PENDING_TO_XXX,
    XXX_TO_RUN_TIME_CALIBRATION_TEST_PENDING,
    RUN_TIME_CALIBRATION_TEST_PENDING_TO_XXX
}
