package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

/**
 * This enum indicates the current state of Shutdown processing.
 *
 */
public enum ShutdownState
{
    /* State: WAITING indicates that no shutdown is pending or in progress.
     */
    WAITING,
    /* State: ADMIN_SD_PEND indicates that a shutdown now is pending and when the admin shutdown delay timer
       expires the shutdown sequence will be initiated.
     */
    ADMIN_SD_PEND,
    /* State: EVENT_SD_PEND indicates that a event shutdown is pending and when the event shutdown delay timer
           expires the shutdown sequence will be initiated.
    */
    EVENT_SD_PEND,
    /* State: EV_ADM_SD_PEND indicates that both an event shutdown and an admin shutdown are pending.
    */
    EV_ADM_SD_PEND,
    /* State: APP_SD_IN_PROGRESS indicates that a shutdown is in progress and the Power Source layer
           is shutting down.
    */
    APP_SD_IN_PROGRESS,
    /* State: OS_SD_IN_PROGRESS indicates that a shutdown is in progress and the OS is going to be shutdown,
     * it will be shutdown regardless of whatever happens.
       In addition, this being an operating system shutdown means that if the "cancel shutdown":
           is received, it will be ignored.
           is triggered by an event configuration that should shutdown and we're already shutting down, then it will
              be ignored.
     */
    OS_SD_IN_PROGRESS
}
