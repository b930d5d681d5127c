package com.meldevo.components.AgentHSM;

import com.meldevo.interfaces.IAgentHsmStateTransitionListener;
import com.meldevo.interfaces.IDetectCallback;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.melrerio.qf.QEvent;
import com.melrerio.qf.QHsm;
import com.melrerio.qf.QState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The agent's UPS state machine, on the qf framework's QHsm. Each signal is handled at once on the
 * caller's thread; the listeners are then told of the transitions it made, in order, and the detect
 * callbacks of the UPS found or lost, on the machine's own thread.
 *
 * INIT_COMM_STATE        until the UPS link first talks to the UPS
 * COMM_LOST_STATE        the UPS does not answer
 * COMM_EST_STATE         the UPS answers; what it reports puts the machine in one of:
 *   UPS_ONLINE_STATE                 (UPS_HIGH_EFFICIENCY_STATE, UPS_BATTERY_DISCHARGED_STATE)
 *   UPS_ON_BATTERY_STATE             (UPS_POWER_FAIL_STATE, UPS_LOW_BATTERY_STATE,
 *                                     UPS_SELFTEST_STATE, UPS_CALIBRATING_STATE)
 *   UPS_IN_BYPASS_STATE              (UPS_IN_BYPASS_FAULT_STATE, UPS_IN_BYPASS_COMMANDED_STATE,
 *                                     UPS_IN_BYPASS_MAINT_STATE, UPS_IN_BYPASS_FAILURE_STATE)
 *   UPS_OFF_STATE
 */
public class AgentHsmEngine extends QHsm implements IAgentHsm
{
    private static final Logger theLogger = LogManager.getLogger(AgentHsmEngine.class);

    // the qf framework keeps signals 0 to 3 (empty, init, entry, exit)
    private static final int kEmptySig = 0;
    private static final int kInitSig = 1;
    private static final int kEntrySig = 2;
    private static final int kExitSig = 3;
    /**
     * A user signal is kUserSig plus the AgentHsmSignal ordinal, so COMMS_EST (ordinal 3) is 7.
     * AgentState.handle subtracts kUserSig to map it back.
     */
    private static final int kUserSig = 4;

    /**
     * A state with a null entry or exit signal tells the listeners nothing when it is entered or
     * left.
     */
    private final AgentState theInitCommState = new AgentState("INIT_COMM_STATE", TOP, null, null);
    private final AgentState theCommLostState = new AgentState("COMM_LOST_STATE", TOP, StateTransitionSignal.XXX_TO_NO_COMM, null);
    private final AgentState theCommEstState = new AgentState("COMM_EST_STATE", TOP, StateTransitionSignal.XXX_TO_COMM_EST, null);
    /**
     * The online state has no signal of its own; entering it is told only as POWERFAIL_TO_ONLINE
     * or LOW_BATT_TO_ONLINE.
     */
    private final AgentState theOnlineState = new AgentState("UPS_ONLINE_STATE", theCommEstState, null, null);
    private final AgentState theHighEfficiencyState = new AgentState("UPS_HIGH_EFFICIENCY_STATE", theOnlineState,
            StateTransitionSignal.XXX_TO_HIGH_EFFICIENCY_MODE, StateTransitionSignal.HIGH_EFFICIENCY_MODE_TO_XXX);
    private final AgentState theBatteryDischargedState = new AgentState("UPS_BATTERY_DISCHARGED_STATE", theOnlineState,
            StateTransitionSignal.XXX_TO_BATT_DISCHARGED_MODE, StateTransitionSignal.BATT_DISCHARGED_MODE_TO_XXX);
    private final AgentState theOnBatteryState = new AgentState("UPS_ON_BATTERY_STATE", theCommEstState, null, null);
    private final AgentState thePowerFailState = new AgentState("UPS_POWER_FAIL_STATE", theOnBatteryState,
            StateTransitionSignal.XXX_TO_POWERFAIL, null);
    private final AgentState theLowBatteryState = new AgentState("UPS_LOW_BATTERY_STATE", theOnBatteryState,
            StateTransitionSignal.XXX_TO_LOW_BATT, StateTransitionSignal.LOW_BATT_TO_XXX);
    private final AgentState theSelfTestState = new AgentState("UPS_SELFTEST_STATE", theOnBatteryState,
            StateTransitionSignal.XXX_TO_SELF_TEST_PENDING, StateTransitionSignal.SELF_TEST_PENDING_TO_XXX);
    private final AgentState theCalibratingState = new AgentState("UPS_CALIBRATING_STATE", theOnBatteryState,
            StateTransitionSignal.XXX_TO_RUN_TIME_CALIBRATION_TEST_PENDING, StateTransitionSignal.RUN_TIME_CALIBRATION_TEST_PENDING_TO_XXX);
    // the general bypass state tells of itself only when it is the state entered or left, not on
    // the way to or from the bypass reasons nested in it
    private final AgentState theBypassState = new AgentState("UPS_IN_BYPASS_STATE", theCommEstState,
            StateTransitionSignal.XXX_TO_BYPASS, StateTransitionSignal.BYPASS_TO_XXX);
    private final AgentState theBypassFaultState = new AgentState("UPS_IN_BYPASS_FAULT_STATE", theBypassState,
            StateTransitionSignal.XXX_TO_BYPASS_FAULT, StateTransitionSignal.BYPASS_FAULT_TO_XXX);
    private final AgentState theBypassCommandedState = new AgentState("UPS_IN_BYPASS_COMMANDED_STATE", theBypassState,
            StateTransitionSignal.XXX_TO_BYPASS_COMMANDED, StateTransitionSignal.BYPASS_COMMANDED_TO_XXX);
    private final AgentState theBypassMaintenanceState = new AgentState("UPS_IN_BYPASS_MAINT_STATE", theBypassState,
            StateTransitionSignal.XXX_TO_BYPASS_MAINTENANCE, StateTransitionSignal.BYPASS_MAINTENANCE_TO_XXX);
    private final AgentState theBypassFailureState = new AgentState("UPS_IN_BYPASS_FAILURE_STATE", theBypassState,
            StateTransitionSignal.XXX_TO_BYPASS_FAILURE, StateTransitionSignal.BYPASS_FAILURE_TO_XXX);
    private final AgentState theOffState = new AgentState("UPS_OFF_STATE", theCommEstState, null, null);

    /**
     * Copy-on-write lists let fireHsmEvent iterate outside the lock while listeners are still
     * being added.
     */
    private final List<IAgentHsmStateTransitionListener> theListeners = new CopyOnWriteArrayList<IAgentHsmStateTransitionListener>();
    private final List<IDetectCallback> theDetectCallbacks = new CopyOnWriteArrayList<IDetectCallback>();
    // the detection is told on a thread of the machine's own, in order: the slave fires its signals
    // holding its locks, and the callbacks (the data models' discovery) take the models' locks,
    // which other threads hold while they ask the slave
    private final ExecutorService theDetectThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AgentHsm detection");
        // A daemon thread, so a pending detection does not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    });

    // states left and entered while one signal is handled
    private final List<AgentState> theExited = new ArrayList<AgentState>();
    private final List<AgentState> theEntered = new ArrayList<AgentState>();

    // the runtime remaining is below the low runtime warning (BATT_DISCHARGED)
    private boolean theBatteryDischargedFlag = false;

    /**
     * Not guarded by the lock; fireHsmEvent reads each once before it posts the detection.
     */
    private String theModelName = "";
    private String theSerialNumber = "";

    /**
     * @param aPermanentStorage the agent's storage (the machine keeps nothing in it)
     */
    public AgentHsmEngine(IPermanentStorage aPermanentStorage)
    {
        // The initial transition runs in the constructor, before any listener can register, so
        // entering INIT_COMM_STATE is never reported.
        setInitialState(new QState()
        {
            public QState handle(QEvent event)
            {
                initTrans(theInitCommState);
                return null;
            }
        });
        init();
    }

    public void fireHsmEvent(AgentHsmSignal aSignal)
    {
        // Collected under the lock and delivered after it, in order: exits, then entries.
        List<StateTransitionSignal> transitions = new ArrayList<StateTransitionSignal>();
        boolean detected;
        boolean lost;
        // the listeners are told outside the lock, as they may ask the machine or take locks of
        // their own
        synchronized (this)
        {
            AgentState source = (AgentState) getState();
            theExited.clear();
            theEntered.clear();
            dispatch(new QEvent(kUserSig + aSignal.ordinal()));
            AgentState target = (AgentState) getState();
            theLogger.debug(String.format("fireHsmEvent(%s): %s -> %s", aSignal, source, target));

            for (AgentState exited : theExited)
            {
                // The bypass exit is told only when bypass was the source state. For example,
                // BYPASS_FAULT to ONLINE tells BYPASS_FAULT_TO_XXX only.
                if (exited.theExitSignal != null && (exited != theBypassState || exited == source))
                    transitions.add(exited.theExitSignal);
            }
            for (AgentState entered : theEntered)
            {
                StateTransitionSignal transition = entered.theEntrySignal;
                // source is the innermost state before the signal. A from-to signal replaces the
                // entry signal only for these exact pairs.
                if (entered == theCommEstState && source == theInitCommState)
                    transition = StateTransitionSignal.INIT_TO_COMM_EST;
                else if (entered == theOnlineState && source == thePowerFailState)
                    transition = StateTransitionSignal.POWERFAIL_TO_ONLINE;
                else if (entered == theOnlineState && source == theLowBatteryState)
                    transition = StateTransitionSignal.LOW_BATT_TO_ONLINE;
                else if (entered == theLowBatteryState && source == thePowerFailState)
                    transition = StateTransitionSignal.POWERFAIL_TO_LOW_BATT;
                else if (entered == theBatteryDischargedState && source == theLowBatteryState)
                    transition = StateTransitionSignal.LOW_BATT_TO_BATT_DISCHARGED_MODE;
                else if (entered == theBypassState && target != theBypassState)
                    transition = null;
                if (transition != null)
                    transitions.add(transition);
            }
            // from a bypass reason to the general bypass, the state it is nested in, nothing is
            // entered, but the reason is then unknown
            if (target == theBypassState && source != target && !theEntered.contains(theBypassState))
                transitions.add(theBypassState.theEntrySignal);
            // Set only when the state is entered from outside it. A move between states nested in
            // it neither detects nor loses the device.
            detected = theEntered.contains(theCommEstState);
            lost = theEntered.contains(theCommLostState);
        }

        for (StateTransitionSignal transition : transitions)
        {
            theLogger.info("state transition " + transition);
            for (IAgentHsmStateTransitionListener listener : theListeners)
            {
                // Each listener's RuntimeException is logged, so the others and the later
                // transitions are still told.
                try
                {
                    listener.stateTransitionNotify(transition);
                }
                catch (RuntimeException e)
                {
                    theLogger.error("stateTransitionNotify(" + transition + ") failed in " + listener, e);
                }
            }
        }
        // Captured now, so the detection reports the model and serial as they were at this signal.
        String model = theModelName;
        String serial = theSerialNumber;
        if (detected)
        {
            theDetectThread.execute(() -> {
                for (IDetectCallback callback : theDetectCallbacks)
                    callback.deviceDetected(model, serial, false);
            });
        }
        else if (lost)
        {
            theDetectThread.execute(() -> {
                for (IDetectCallback callback : theDetectCallbacks)
                    callback.deviceCommsLost(model, serial);
            });
        }
    }

    /**
     * What the machine does with a signal, from the state it is in.
     */
    private void react(AgentState aState, AgentHsmSignal aSignal)
    {
        // Read before any transition this signal makes.
        boolean inCommEst = isIn(theCommEstState);
        switch (aSignal)
        {
        case INITIALISING_COMM:
            // Takes effect only from COMM_LOST_STATE; in any other state the signal is ignored.
            if (aState == theCommLostState)
                go(theInitCommState);
            break;
        case COMMS_EST:
            // Ignored while in COMM_EST_STATE or any state nested in it, so a repeat does not
            // reset what the UPS reported.
            if (!inCommEst)
                go(theCommEstState);
            break;
        case COMMS_LOST:
            // Works from every state, and the flag is dropped because the battery state is unknown
            // without the UPS.
            theBatteryDischargedFlag = false;
            go(theCommLostState);
            break;
        case BATT_DISCHARGED:
            // The flag is always set, but the state moves only from power fail, online or high
            // efficiency. Elsewhere it takes effect at the next UPS_ONLINE or UPS_POWERFAIL.
            theBatteryDischargedFlag = true;
            if (aState == thePowerFailState)
                go(theLowBatteryState);
            else if (aState == theOnlineState || aState == theHighEfficiencyState)
                go(theBatteryDischargedState);
            break;
        case BATT_NOT_DISCHARGED:
            theBatteryDischargedFlag = false;
            if (aState == theLowBatteryState)
                go(thePowerFailState);
            else if (aState == theBatteryDischargedState)
                go(theOnlineState);
            break;
        // UNKNOWN and M11_STARTED also land here; they are logged as ignored in COMM_EST_STATE and
        // dropped elsewhere.
        default:
            // what the UPS reports counts only while it answers
            if (inCommEst)
                reactToUps(aState, aSignal);
            break;
        }
    }

    private void reactToUps(AgentState aState, AgentHsmSignal aSignal)
    {
        switch (aSignal)
        {
        case UPS_ONLINE:
            go(theBatteryDischargedFlag ? theBatteryDischargedState : theOnlineState);
            break;
        case UPS_HIGH_EFFICIENCY:
            go(theHighEfficiencyState);
            break;
        case UPS_POWERFAIL:
            // A repeated power fail does not move between power fail and low battery; only the
            // battery signals do.
            if (aState != thePowerFailState && aState != theLowBatteryState)
                go(theBatteryDischargedFlag ? theLowBatteryState : thePowerFailState);
            break;
        case UPS_BYPASS:
            go(theBypassState);
            break;
        case UPS_BYPASS_FAULT:
            go(theBypassFaultState);
            break;
        case UPS_BYPASS_COMANDED:
            go(theBypassCommandedState);
            break;
        case UPS_BYPASS_MAINTENANCE:
            go(theBypassMaintenanceState);
            break;
        case UPS_BYPASS_FAILURE:
            go(theBypassFailureState);
            break;
        case UPS_OFF:
            go(theOffState);
            break;
        case UPS_SELFTEST_START:
            go(theSelfTestState);
            break;
        case UPS_CALIBRATION_START:
            go(theCalibratingState);
            break;
        case UPS_SELFTEST_END:
        case UPS_CALIBRATION_END:
            // the UPS's next status puts the machine back where the UPS is
            if (aState == (aSignal == AgentHsmSignal.UPS_SELFTEST_END ? theSelfTestState : theCalibratingState))
                go(theCommEstState);
            break;
        default:
            theLogger.debug("signal " + aSignal + " ignored in " + aState);
            break;
        }
    }

    private void go(AgentState aTarget)
    {
        // A repeated status does not leave and re-enter the state it is already in, so no
        // duplicate transitions are told. A target that only contains the current state still
        // transitions.
        if (getState() != aTarget)
            trans(aTarget);
    }

    public void registerStateChangeListener(IAgentHsmStateTransitionListener aListener)
    {
        // null and a listener already present (by equals) are ignored; the detect callbacks follow
        // the same rule.
        if (aListener != null && !theListeners.contains(aListener))
            theListeners.add(aListener);
    }

    public void addDetectCallbackListener(IDetectCallback aCallback)
    {
        if (aCallback != null && !theDetectCallbacks.contains(aCallback))
            theDetectCallbacks.add(aCallback);
    }

    public synchronized boolean isIn(String aStateName)
    {
        // Walks out through the parents by name; the framework's top state is not an AgentState
        // and ends the walk.
        for (QState s = getState(); s instanceof AgentState; s = ((AgentState) s).theParent)
        {
            if (((AgentState) s).theName.equals(aStateName))
                return true;
        }
        return false;
    }

    public synchronized String getHsmState()
    {
        return getState().toString();
    }

    /**
     * Read without the lock.
     */
    public String getModelName()
    {
        return theModelName;
    }

    public String getSerialNumber()
    {
        return theSerialNumber;
    }

    public void setUPSModelName(String aModelName)
    {
        theModelName = aModelName;
    }

    public void setUPSSerialNumber(String aSerialNumber)
    {
        theSerialNumber = aSerialNumber;
    }

    /**
     * A state of the machine: its name, the state it is nested in, and the transitions that
     * entering and leaving it tell the listeners of.
     */
    private final class AgentState implements QState
    {
        private final String theName;
        private final QState theParent;
        private final StateTransitionSignal theEntrySignal;
        private final StateTransitionSignal theExitSignal;

        AgentState(String aName, QState aParent, StateTransitionSignal anEntrySignal, StateTransitionSignal anExitSignal)
        {
            theName = aName;
            theParent = aParent;
            theEntrySignal = anEntrySignal;
            theExitSignal = anExitSignal;
        }

        public QState handle(QEvent e)
        {
            switch (e.getSignal())
            {
            case kEmptySig:
            case kInitSig:
                // The empty and init signals are answered with the parent, the state this one is
                // nested in.
                return theParent;
            case kEntrySig:
                theEntered.add(this);
                return null;
            case kExitSig:
                theExited.add(this);
                return null;
            default:
                // Returning null handles the signal in the innermost state, so react always sees
                // the state the machine is in. A number beyond the enum throws.
                react(this, AgentHsmSignal.values()[e.getSignal() - kUserSig]);
                return null;
            }
        }

        public String toString()
        {
            return theName;
        }
    }
}
