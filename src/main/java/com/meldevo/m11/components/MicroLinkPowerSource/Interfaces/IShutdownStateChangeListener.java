package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

/**
 * Receives the shutdown FSM's state transitions. The enter and exit calls pair up, so a listener
 * can track the application shutdown in progress state between them.
 */
public interface IShutdownStateChangeListener
{
    /**
     * Administrator has cancelled admin shutdown
     */
    public void adminShutdownCancelled();

    /**
     * Entered when an admin shutdown starts its pending delay. adminShutdownCancelled() ends that
     * pending state early.
     */
    public void enterAdminShutdownPend();

    /**
     * Application transitions to shutdown state
     */
    public void enterAppShutdownInProgr();


    /**
     * Application Shutdown In Progress state exited
     */
    public void exitAppShutdownInProgr();

    /**
     * After the admin shutdown delay timer expires and the power source enters the OS shutdown
     * in progress state, the shutdown FSM's controller (who is responsible to notify the FSM
     * when the timer is due to expire) transitions to the OS shutdown pend state
     */
    public void enterOSShutdownInProgr();
}
