package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents that active Scheduled Shutdown Run behavior once the Scheduled Shutdown
 * has been generated.  The goal is to send a request to the shutdown handler to initiate a shutdown at the
 * designated time, and to log the process.
 *
 */
public class ScheduledShutdownRunnable implements Runnable
{
    //Logging
    private final static Logger theLogger = LogManager.getLogger(ScheduledShutdownRunnable.class);
    /**
     * Used both to turn minutes into seconds for the shutdown command and milliseconds into
     * minutes in the DST check.
     */
    private static final int kSecondsInMinute = 60;

    // associated shutdown handler
    private IShutdownHandler theShutdownHandler;

    // variables to hold on to after constructor to support scheduled shutdown transition
    private Date theShutdownEntryStartDate;
    private int theNextShutdownLengthMinutes;
    private ArrayList<Integer> theTargetOutlets;

    //Inner Variables
    private String theScheduleName               = "";
    private String theScheduleEntryToString      = "";
    private String theLoggingPrefix;

    /**
     * Constructor
     *
     * @param theSchedule 		- the schedule entry to apply
     * @param shutdownHandler   - shutdown component handler reference
     */
    public ScheduledShutdownRunnable(ScheduleShutdown.ScheduleEntry theSchedule, IShutdownHandler shutdownHandler)
    {
        if (null == theSchedule)
        {
            theLogger.error("" + "ScheduledShutdownRunnable() - null schedule entry passed in.");
            // -1 marks an entry that cannot be used; run() checks for it and returns before
            // touching the null start date.
            theNextShutdownLengthMinutes = -1;
        }
        else
        {
            // only the fields that are needed are copied out of the schedule entry
            theShutdownEntryStartDate   = theSchedule.getStartDate();
            // The cast keeps only the low 32 bits, so a very large length wraps around.
            theNextShutdownLengthMinutes = (int)theSchedule.getLengthMinutes();  // warning: narrowing
            theTargetOutlets             = theSchedule.getTargetedOutletGroups();
            theScheduleName              = theSchedule.getName();
            theScheduleEntryToString     = theSchedule.toString();
            // The prefix is built only here; with a null entry it stays null and log lines begin
            // with "null".
            theLoggingPrefix             = String.format("{%s}", theScheduleName);
        }
        theShutdownHandler = shutdownHandler;
    }


    /**
     * Generates a shutdown message and sends to the shutdown handler, along with
     * logging, for an active Scheduled Shutdown Entry
     */
    public void run()
    {
        // Only a null schedule entry sets -1; any other length, including 0, goes on to schedule.
        if (theNextShutdownLengthMinutes == -1)
        {
            theLogger.info("ScheduleShutdownRunnable.run() - the Schedule Entry information is not valid, exiting..");
            return;
        }

        theLogger.info(String.format("Shutdown Entry: %s will be scheduled to run",theScheduleEntryToString));

        // time check for the scheduled shutdown

        Calendar now_zulu = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        theLogger.info(String.format("{%s}now_zulu = %s",theScheduleName,now_zulu.getTime()));

        Calendar next_shutdown_zulu = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The Calendar's time zone has no effect on the result, since only getTime() is read
        // later; it is the absolute instant.
        next_shutdown_zulu.setTime(theShutdownEntryStartDate);

        theLogger.info(String.format("{%s}next_shutdown_zulu (before advancing) = %s",theScheduleName,next_shutdown_zulu.getTime()));

        // Calculate correction for potential DST / ST transitions to occur *during*
        // the Scheduled Shutdown.
        theNextShutdownLengthMinutes += calculateDSTTransitionAdjustment(
                        theShutdownEntryStartDate,
                        theNextShutdownLengthMinutes);

        // The logged duration already includes the DST correction, so it can differ from the
        // configured length.
        theLogger.warn(String.format("{%s}Shutdown initiation time: %s , Shutdown duration in minutes: %s",
                                        theScheduleName,
                                        next_shutdown_zulu.getTime(),
                                        theNextShutdownLengthMinutes));

        // round the current time to the nearest second so that the delay calculation is not off
        long now_millis = new Date().getTime();

        // Example: 12345678 ms has a remainder of 678, which rounds up to 12346000; a remainder of
        // 499 would round down.
        long remainder_without_rounding = now_millis % 1000;

        long now_rounded = 0;
        if (remainder_without_rounding >= 500)
        {
            now_rounded = now_millis + (1000-remainder_without_rounding);
        }
        else
        {
            now_rounded = now_millis - remainder_without_rounding;
        }
        long shutdown_delta_millis = next_shutdown_zulu.getTime().getTime() - now_rounded;

        // a start time already in the past means shut down immediately
        if (shutdown_delta_millis < 0)
        {
            // Clamping to 0 turns a start date in the past into a shutdown request with no delay.
            shutdown_delta_millis = 0;
        }
        theLogger.warn(theLoggingPrefix + "Actual shutdown delta in milliseconds: " + shutdown_delta_millis);

        // send request to shutdown at next_shutdown time.
        if (theShutdownHandler != null)
        {
            // The delay is truncated to whole seconds, and the duration is minutes times 60; 90
            // minutes plus a 60-minute DST correction gives 9000 s.
            ShutdownNow shutdownNow = new ShutdownNow(
                (int)(shutdown_delta_millis / 1000),
                InverterShutoffType.kUPSRestartsAfterDelay,
                theNextShutdownLengthMinutes * kSecondsInMinute,
                theTargetOutlets);

            try
            {
                theLogger.info(String.format("{%s}run() - calling handleScheduledShutdownSet(%s)", theScheduleName, shutdownNow));

                // A false return means the handler refused the request; that is logged as a
                // warning and not retried.
                if (!theShutdownHandler.handleScheduledShutdownSet(shutdownNow))
                {
                    theLogger.warn(theLoggingPrefix + "ScheduledShutdownMonitorThread.run(): Admin shutdown already in progress.  Scheduled shutdown supressed.");
                }
            }
            catch (Exception e)
            {
                // Any exception from the handler is caught and logged so that the Runnable always
                // ends normally.
                theLogger.error(theLoggingPrefix + e.toString());
            }
        }
        else
        {
            theLogger.error("ShutdownHandler is null, not ordering admin shutdown");
        }

        theLogger.warn(theLoggingPrefix + "The scheduled shutdown Runnable finished.");
    }

    /**
     * Calculates a correction to the Shutdown Duration to correct for DST  to Standard Time transitions or
     * Standard Time to DST transitions that would take place during the Scheduled Shutdown event.
     *
     * @param theShutdownEntryStartDate     start time of the Scheduled Shutdown
     * @param theNextShutdownLengthMinutes  the duration of the Scheduled Shutdown in minutes
     * @return  the number of minutes to add to theNextShutdownLengthMinutes to correct for a DST to ST or
     *          ST to DST transition to occur *during* the planned Shutdown.
     */
    private int calculateDSTTransitionAdjustment(
        Date theShutdownEntryStartDate,
        int theNextShutdownLengthMinutes)
    {

        int theCorrection = 0;

        // Uses the JVM default time zone, not GMT, because DST depends on local rules.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(theShutdownEntryStartDate);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(theShutdownEntryStartDate);
        // The end is the start plus the uncorrected length; the sign of the correction depends on
        // this end point.
        endCalendar.add(Calendar.MINUTE, theNextShutdownLengthMinutes);

        // Check whether the Schedule starts and ends in the same DST vs. ST segment.
        // If it does, no correction is needed.

        if (startCalendar.getTimeZone().inDaylightTime(startCalendar.getTime()) &&
            !endCalendar.getTimeZone().inDaylightTime(endCalendar.getTime()))
        {
            // DST to ST transition
            int dstSavingsMinutes =startCalendar.getTimeZone().getDSTSavings()/(1000*kSecondsInMinute);

            theLogger.warn(theLoggingPrefix + "A DST to ST transition has been detected to occur during the next shutdown.");
            theLogger.warn(theLoggingPrefix + "Shutdown duration to be adjusted by " + dstSavingsMinutes + " mins.");

            // Example: 1 h DST savings gives +60, so a 120-minute shutdown that spans the
            // fall-back change becomes 180 minutes.
            theCorrection = dstSavingsMinutes;   // Scheduled Shutdown will take longer by the DST savings
        }
        else if (!startCalendar.getTimeZone().inDaylightTime(startCalendar.getTime()) &&
                 endCalendar.getTimeZone().inDaylightTime(endCalendar.getTime()))
        {
            // ST to DST transition
            int dstSavingsMinutes = endCalendar.getTimeZone().getDSTSavings()/(1000*kSecondsInMinute) * -1;

            // The correction is negative here; going back by the savings checks whether the end is
            // still in DST once the skipped hour is removed.
            endCalendar.add(Calendar.MINUTE, dstSavingsMinutes);  // roll it back
            if (endCalendar.getTimeZone().inDaylightTime(endCalendar.getTime())) // if still dst, then transition must
                                                                                 // have happened before
            {
                theLogger.warn(theLoggingPrefix + "A ST to DST transition has been detected to occur during the next shutdown.");
                theLogger.warn(theLoggingPrefix + "Shutdown duration to be adjusted by " + dstSavingsMinutes + " mins.");

                // Example: 120 minutes becomes 60 when the spring-forward change falls within the
                // shutdown.
                theCorrection = dstSavingsMinutes;   // Scheduled Shutdown will be shorter by the DST savings
            }
        }

        return theCorrection;
    }
}
