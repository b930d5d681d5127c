package com.meldevo.components.AgentHSM;

import com.meldevo.interfaces.IAgentHsmStateTransitionListener;
import com.meldevo.interfaces.IDetectCallback;

/**
 * The agent's UPS state machine: it takes the signals of the UPS link and tells its listeners of
 * each transition. States are asked by name (UPS_ONLINE_STATE, UPS_ON_BATTERY_STATE, ...).
 */
public interface IAgentHsm
{
    /**
     * AgentHsmEngine tells the transition listeners before this returns, and the detect callbacks
     * later on a thread of its own.
     */
    public void fireHsmEvent(AgentHsmSignal aSignal);

    /**
     * AgentHsmEngine ignores null and a listener already registered.
     */
    public void registerStateChangeListener(IAgentHsmStateTransitionListener aListener);

    /**
     * Same rule as registerStateChangeListener.
     */
    public void addDetectCallbackListener(IDetectCallback aCallback);

    /**
     * @return true if the machine is in the named state or in a state nested in it
     */
    public boolean isIn(String aStateName);

    /**
     * @return the name of the innermost state the machine is in
     */
    public String getHsmState();

    public String getModelName();

    public String getSerialNumber();

    public void setUPSModelName(String aModelName);

    public void setUPSSerialNumber(String aSerialNumber);
}
