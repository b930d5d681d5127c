package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownState;

/**
 * Shutdown state machine that runs on its own thread. Signals set internal state and wake the
 * waiting thread. Some signals may only be raised on the power source's command thread, through
 * the FSM's own signal processors.
 */
public interface IShutdownFSM extends Runnable
{
    /**
     * All signal methods will first set an internal state of the FSM to then wake up the
     * waitFor() and then fail due to not receiving the thread from the power source's
     * command thread
     */
    public void reset();

    /**
     * Current state read by observers. The signals can move it on another thread, so the value may
     * already be stale when the caller reads it.
     */
    public ShutdownState getShutdownState();

    /**
     * This signal reflects the admin shutdown delay expiring
     */
    public void signalAdminShutdowndelayExpired();

    /**
     * This signal will be invoked by th signal processor and in cases it is not
     * invoked fromth signal processor, care must be taken to handle this properly
     * when it is mixed with admin shutdown delay timer expiry (i.e. when expiry of
     * admin sutdown timer needs to be entered in the admin shutdown pend state only where
     * another signal is intended to be processed
     */
    public void signalClearShutdownNow();

    /**
     * This signal must not be entered by other methods except this object's signal processors
     * when executing the power source's command thread
     */
    public void signalShutdownNowReceived();

    /**
     * Signals fed by timer expiries and commands. Each one moves the FSM from state to state, so
     * callers should raise them only from the thread the FSM's contract requires.
     */
    public void signalEventShutdownDelayExpired();

    public void signalOSShutdownDelayExpired();

    public void signalExternalSlaveShutdownReceived();

    public void signalCancelShutdownReceived();

    /**
     * The trigger signals come in pairs: signalTriggerAdded marks a new shutdown trigger, and
     * signalNoMoreTriggers marks that none remain.
     */
    public void signalTriggerAdded();

    /**
     * Raised once the last trigger is gone, so the FSM can leave any state that was holding for
     * triggers.
     */
    public void signalNoMoreTriggers();

    /**
     * Separate path for outlet group turn-off commands, kept apart from the admin and OS shutdown
     * signals.
     */
    public void signalPCBEOutletGroupTurnOffCommandReceived();

}
