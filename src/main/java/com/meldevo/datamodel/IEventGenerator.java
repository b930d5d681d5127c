package com.meldevo.datamodel;

/**
 * This interface groups the EventGenerator methods.
 */

public interface IEventGenerator 
{

	/**
	 * Generates a command administrative shutdown event as a result of either the consolidated or individual shutdown wizard events being initiated
	 * 
	 * @param aIsConsolidatedWizard flag to determine whether the event originated from the consolidated or individual shutdown wizard
	 */
	void logAdministrativeShutdown(boolean aIsConsolidatedWizard);
	/**
	 * Generates an administrative shutdown cancelled event as a result of either the consolidated or individual shutdown wizard being cancelled
	 * 
	 * @param aIsConsolidatedWizard flag to determine whether the event originated from the consolidated or individual shutdown wizard
	 */
	void logAdminShutdownCancelled(long reason, boolean cancelledByRemoveUser,  boolean aIsConsolidatedWizard);
	/**
	 * Generates an administrative shutdown started event as a result of either the consolidated or individual shutdown wizard automatic shutdown timer being initiated
	 * 
	 * @param aIsConsolidatedWizard flag to determine whether the event originated from the consolidated or individual shutdown wizard
	 */
	void logAdminShutdownStarted(long reason, boolean aIsConsolidatedWizard);
	/**
	 * Generates an administrative shutdown pending  event as a result of either the  consolidated or individual shutdown wizard event being initiated
	 * 
	 * @param aIsConsolidatedWizard flag to determine whether the event originated from the consolidated or individual shutdown wizard
	 */
	void logAdminShutdownPending(long reason, boolean aIsConsolidatedWizard);
	/**
	 * Generates an administrative shutdown cancelled event as a result of either the  consolidated or individual shutdown wizard Cancel button being pressed prior to PCBE turning the outlet groups off
	 */
	void logAdminShutdownPendingCancelled();
	/**
	 * Generates a shutdown starting event as a result of the automatic shutdown timer being initiated
	 */
	void logShutdownStarting();
	/**
	 * Generates a shutdown cancelled event as a result of the automatic shutdown timer being cancelled
	 */
	void logAdminShutdownCancelled(long reason, boolean cancelledByRemoveUser);
	/**
	 * Generates a shutdown in progress event
	 * 
	 * @param title a generic title of the shutdown title message
	 * @param text a specific description of the message associated with the given title
	 * @param maxShutdownResponseTimeSec the amount of time in seconds defining the maximum response time within which manual user response is required
	 */
	void logShutdownInProgress(String title, String text, long maxShutdownResponseTimeSec);
	/**
	 * Generates an OS power suspend event
	 * 
	 * @param aIsToHibernate true when the OS is to hibernate
	 */
	void logOSPowerSuspend(boolean aIsToHibernate);
	/**
	 * Generates an event as a result of cancel event for shutdown in progress
	 */
	void logShutdownInProgressCancelled();
	/**
	 * Generates an event as a result of the OS shutdown timer expiring
	 */
	void logOSShutdownStarted();
	/**
	 * Generates an event as a result of the shutdown process being finishing
	 */
	void logFinalShutdown();
	/**
	 * Generates an event indicating the UPS is turning off
	 */
	void logPCBETurningOff();
	/**
	 * Generates an event conveying the CommandIssued and targetOutlets of the outlet group specified
	 * @param command the command issued to the specified outlet group
	 * @param targetOutletGroup Switched OutletGroup system and instance identifier
	 */
	void logOutletGroupCommanded(ISwitchedOutletGroup.OutletGroupCommand command, ISwitchedOutletGroup.OutletGroup targetOutletGroup);
	/**
	 * Generates an event conveying the UPS was safely shutdown when PCBE exits
	 */
	void logDeviceVerifiedShutdown();
	/**
	 * Generates an event conveying a change in delay for the specified outlet group
	 * @param affectedSWOG the affected switched outlet group
	 * @param oldDelay
	 * @param newDelay
	 */
	void logPcbeOutletGroupToffDelayAdjusted(ISwitchedOutletGroup affectedSWOG, int oldDelay, int newDelay);
	/**
	 * Raises a battery life status ok alarm
	 */
	void batteryLifeOkRaise();
	/**
	 * Clears a battery life status ok alarm
	 */
	void batteryLifeOkClear();
	/**
	 * Raises a battery life status near-end alarm
	 */
	void batteryLifeNearEndRaise();
	/**
	 * Clears a battery life status near-end alarm
	 */
	void batteryLifeNearEndClear();
	/**
	 * Raises an event notifying the modified value of the execution delay.
	 */
	void logExecutionDelayChangedEvent();
	/**
	 * Raises the alarm for battery exceeded alarm
	 */
	void batteryLifeExceededRaise();
	/**
	 * clears the alarm for battery exceeded alarm
	 */
	void batteryLifeExceededClear();
	/**
	 * raise the Battery life status near-end acknowledge alarm
	 */
	void batteryLifeNearEndAckRaise();
	/**
	 * clear the Battery life status near-end acknowledge alarm
	 */
	void batteryLifeNearEndAckClear();
	/**
	 * Raise the battery life exceeded acknowledge alarm
	 */
	void batteryLifeExceededAckRaise();
	/**
	 * Clear the battery life exceeded acknowledge alarm
	 */
	void batteryLifeExceededAckClear();
	/**
	 * Generates an event when there is insufficient battery runtime to support an orderly shutdown
	 */
	void logInsufficientRuntimeEvent();
	/**
	 * Generates an event indicating there is now sufficient battery runtime to support an orderly shutdown
	 */
	void logSufficientRuntimeEvent();
	/**
	 * Generates an event indicating there is low battery runtime
	 */
	void logLowRuntimeEvent();
	
	/**
	 * Generates an event notifying PCBE has started monitoring.
	 */
	void logMonitoringStarted();
	/**
	 * Generates an event when PCBE has not established communications with the UPS
	 */
	void logCommunicationNotEstablished();
	
	/**
	 * Log the given text message to the event log
	 * 
	 * @param message detailed message to log
	 * @param args array of arguments to insert into the message
	 */
	void logText(String message, Object[] args);

	/**
	 * Logs an event indicating the config file is invalid
	 */
	void configFileInvalid();

	/**
	 * Logs an event indicating the config file is changed
	 */
	void configFileChanged();
	/**
	 * Raises an alarm to indicate that the battery has reported a replacement is needed.
	 * @param aComesFromPCBE whether the request comes from PCBE
	 */
	void logBatteryNeedsReplacement(boolean aComesFromPCBE);
	/**
	 * Clears that alarm to indicate that the battery has been replaced.
	 * @param aComesFromPCBE whether the request comes from PCBE
	 */
	void logBatteryReplaced(boolean aComesFromPCBE);

	/**
	 * Logs that an address has been locked out; this is the only login event in this group that
	 * takes a parameter.
	 */
	void logAddressLockedOut(String ipAddress);
	/**
	 * Logs a failed login attempt.
	 */
	void logInvalidLogin();
	/**
	 * Logs that a user logged off.
	 */
	void logUserLoggedOff();
	/**
	 * Logs that a user logged in.
	 */
	void logUserLoggedIn();
	/**
	 * Logs that an address was unlocked; unlike logAddressLockedOut it takes no address.
	 */
	void logAddressUnlocked();

	/**
	 * Send test mail immediately to inform that mail functionality is working
	 */
	void sendTestEmail();
}
