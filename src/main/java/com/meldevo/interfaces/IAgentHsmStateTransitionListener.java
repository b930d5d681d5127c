/*
 * Callback contract that is notified with an AgentHSM StateTransitionSignal on each state
 * transition.
 */
package com.meldevo.interfaces;

import com.meldevo.components.AgentHSM.StateTransitionSignal;

public interface IAgentHsmStateTransitionListener {
    void stateTransitionNotify(StateTransitionSignal stateTransitionSignal);
}
