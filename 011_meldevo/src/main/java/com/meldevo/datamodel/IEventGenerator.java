package com.meldevo.datamodel;

/**
 * Generates and logs events.
 */
public interface IEventGenerator {

    //------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------
    public void logAdministrativeShutdown(boolean isStarted);

    /**
     * An overload with an extra flag for whether the shutdown-required alarm was cleared.
     */
    public void logAdminShutdownCancelled(long delay, boolean isSuspendInitiated, boolean isShutDownRequiredAlarmCleared);

    /**
     * The delay is a long, as in the other admin shutdown log methods.
     */
    public void logAdminShutdownStarted(long delay, boolean isSuspendInitiated);

    public void logAdminShutdownPending(long delay, boolean isSuspendInitiated);

    public void logAdminShutdownPendingCancelled();

    public void logShutdownStarting();

    /**
     * Same as the three-argument form without the alarm-cleared flag.
     */
    public void logAdminShutdownCancelled(long delay, boolean isSuspendInitiated);

    /**
     * Time until power off is given as a long.
     */
    public void logShutdownInProgress(String shutdownReason, String softwareVendor, long timeTillPowerOff);

    public void logShutdownCancelled(String shutdownReason, String softwareVendor);

    public void logOSPowerSuspend(boolean isStarted);

    public void logShutdownInProgressCancelled();

    public void logOSShutdownStarted();

    public void logFinalShutdown();

    public void logPCBETurningOff();

    /**
     * Both arguments come from ISwitchedOutletGroup's nested types.
     */
    public void logOutletGroupCommanded(ISwitchedOutletGroup.OutletGroupCommand command, ISwitchedOutletGroup.OutletGroup outletGroup);

    public void logDeviceVerifiedShutdown();

    /**
     * Logs a turn-off delay change with the values before and after adjustment.
     */
    public void logPcbeOutletGroupToffDelayAdjusted(ISwitchedOutletGroup outletGroup, int beforeAdjustment, int afterAdjustment);
    
    /** Raises Battery Life OK. */
    public void batteryLifeOkRaise();
    
    /** Clears Battery Life OK. */
    public void batteryLifeOkClear();
    
    /** Raises Battery Life Near End. */
    public void batteryLifeNearEndRaise();
    
    /** Clears Battery Life Near End. */
    public void batteryLifeNearEndClear();
    
    /** Logs execution delay changed event. */
    public void logExecutionDelayChangedEvent();
    
    /** Raises Battery Life Exceeded. */
    public void batteryLifeExceededRaise();
    
    /** Clears Battery Life Exceeded. */
    public void batteryLifeExceededClear();
    
    /** Raises Battery Life Near End Acknowledged. */
    public void batteryLifeNearEndAckRaise();
    
    /** Clears Battery Life Near End Acknowledged. */
    public void batteryLifeNearEndAckClear();
    
    /** Raises Battery Life Exceeded Acknowledged. */
    public void batteryLifeExceededAckRaise();
    
    /** Clears Battery Life Exceeded Acknowledged. */
    public void batteryLifeExceededAckClear();
    
    /** Log insufficient runtime event. */
    public void logInsufficientRuntimeEvent();
    
    /** Log sufficient runtime event. */
    public void logSufficientRuntimeEvent();
    
    /** Log low runtime event. */
    public void logLowRuntimeEvent();
    
    /** Log monitoring started. */
    public void logMonitoringStarted();

    /** Log communication not established. */
    public void logCommunicationNotEstablished();
        
}
