package com.meldevo.datamodel;

import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;

/**
 * The UPS link's scheduled shutdown monitor, as the web pages find it in the DataModelRegistry.
 * The shutdown settings page reads whether the schedule is enabled.
 */
public interface IScheduledShutdownMonitor
{
	ScheduleShutdown getScheduleShutdown();

	boolean setScheduleShutdown(ScheduleShutdown aSchedule);

	/**
	 * startMonitoring and stopMonitoring begin and end the watch on the schedule.
	 */
	void startMonitoring();

	void stopMonitoring();
}
