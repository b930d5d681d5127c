package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

/**
 * This enum lists the events that drive the Shutdown processing
 *
 */
public enum ShutDownEvent
{
    /**
     * The SHUTDOWN_NOW_RCVD event indicates that an admin shutdown now message has been received.
     */
    SHUTDOWN_NOW_RCVD,
    /**
     * The CLR_SHUTDOWN_NOW event indicates that a clear shutdown now message has been received.
     */
    CLR_SHUTDOWN_NOW,
    /**
     * The EXT_SLAVE_SD_RCVD event indicates that an external slave shutdown message has been received.
     */
    EXT_SLAVE_SD_RCVD,
    /**
     * The PCBE_OG_SD_COMMANDED event indicates that a PCBE Outlet Group shutdown message has been received.
     */
    PCBE_OG_SD_COMMANDED,
    /**
     * The CANCEL_SHUTDOWN_RCVD indicates that a Cancel Shutdown message has been received.
     */
    CANCEL_SHUTDOWN_RCVD,

    /**
     * A trigger has been added, which moves the ShutdownFSM toward the Event_Shutdown_Pending state
     */
    TRIGGER_ADDED,
    /**
     * Invoked when no triggers remain active
     */
    NO_MORE_TRIGGERS,

    /**
     * The ADMIN_SD_DLY_EXP indicates that the admin shutdown timer has expired.
     */
    ADMIN_SD_DLY_EXP,
    /**
     * The EVENT_SD_DLY_EXP indicates that the event shutdown timer has expired
     */
    EVENT_SD_DLY_EXP,
    /**
     * The OS_SD_DLY_EXP indicates that the os shutdown delay timer has expired.
     */
    OS_SD_DLY_EXP,
    /**
     * Unknown event; leaves the current state unchanged
     */
    UNKNOWN
}
