/*
 * Runs the shutdown behaviour inside a host started once for the whole class, with the shutdown
 * command, delay and duration set beforehand. It checks the outcome through the orders collected
 * by UpsProbe and the schedule read back from the data source. The tests share the host, the
 * UpsProbe instance and its order list, so their numbered order matters. The first two tests add
 * schedules and wait for orders. The third sets the shutdown condition and then runs the real
 * sequence, which writes the commands file.
 */
package com.meldevo.m11.components.ShutdownBehavior;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowRuntimeRemaining;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.ShutdownBehavior.ShutdownCondition;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * ShutdownBehavior loaded by the host beside the Shutdowner (with the OS shutdownerlet) and a
 * stand-in for the UPS link that takes the admin shutdown: the schedule orders the shutdown at its
 * time, and the shutdown condition sets the Shutdowner's triggers (last: it ends in the final shutdown).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShutdownBehaviorTest
{
    /**
     * Milliseconds in a minute; entry start times are placed this many minutes after the current
     * clock.
     */
    static final long kMinute = 60000L;
    /**
     * Relative to the working directory; the last test expects exactly "shutdown 0\n" in it once
     * the shutdown command has run.
     */
    static final Path kCommands = Paths.get("commands.log");
    /**
     * Static so that every ordered test reaches the one host started in startHost.
     */
    static HostProbe theProbe;
    static UpsProbe theUps;

    @BeforeAll
    static void startHost() throws Exception
    {
        // The basedir property falls back to "." when unset; run/group1 holds the
        // shutdownerlets.m11 the host needs.
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run").resolve("group1");
        // REPLACE_EXISTING lets a copy left by an earlier run be overwritten instead of failing.
        Files.copy(run.resolve("shutdownerlets.m11"), Paths.get("shutdownerlets.m11"), StandardCopyOption.REPLACE_EXISTING);
        ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
        // All three settings are written before startHost, so the host is started with them
        // already in the configuration.
        config.setProperty("Shutdown", "shutdownCommand", Paths.get("bin", "shutdown").toAbsolutePath().toString());
        config.setProperty("Shutdown", "shutdownDelay", 1);
        config.setProperty("Shutdown", "shutdownCommandDuration", 0);
        // The host is given the four components by class name.
        theProbe = HostProbe.startHost(
            com.meldevo.m11.components.OSshutdownerlet.OSshutdownerlet.class.getName(),
            com.meldevo.m11.components.Shutdowner.Shutdowner.class.getName(),
            ShutdownBehavior.class.getName(),
            UpsProbe.class.getName());
        // Taken from UpsProbe's static field only after startHost returns, so it is the instance
        // the host created.
        theUps = UpsProbe.theInstance;
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        // Runs once after all tests, including the final shutdown sequence.
        theProbe.stopHost();
    }

    @Test
    @Order(1)
    void oneTimeShutdownIsOrderedAtItsTimeAndLeavesTheSchedule() throws Exception
    {
        // initiated ten minutes before its start: one eleven minutes ahead is not due yet
        ScheduleShutdown schedule = new ScheduleShutdown();
        // Start is 11 minutes ahead, past the ten-minute window; the entry asks for 7 minutes off.
        schedule.addEntry(true, ScheduleShutdown.kNever, new Date(System.currentTimeMillis() + 11 * kMinute), 7);
        assertTrue(theProbe.theDataSource.set(ScheduleShutdown.kOid, schedule).wasSuccessful());
        // Gives the component 1.5 s to react before checking that nothing was ordered.
        Thread.sleep(1500);
        assertTrue(theUps.theOrders.isEmpty());

        schedule = new ScheduleShutdown();
        // Five minutes ahead falls inside the ten-minute window, so this entry is due as soon as
        // it is stored.
        schedule.addEntry(true, ScheduleShutdown.kNever, new Date(System.currentTimeMillis() + 5 * kMinute), 7);
        theProbe.theDataSource.set(ScheduleShutdown.kOid, schedule);
        assertTrue(HostProbe.waitFor(() -> theUps.theOrders.size() == 1));
        ShutdownNow order = theUps.theOrders.get(0);
        // The delay is in seconds: 5 minutes is 300 s, minus the time taken since the entry was
        // made, so up to 10 s of slack is accepted; the message shows the actual value.
        assertTrue(order.getShutdownDelay() > 290 && order.getShutdownDelay() <= 300, "" + order.getShutdownDelay());
        assertEquals(InverterShutoffType.kUPSRestartsAfterDelay, order.getShutoffType());
        assertEquals(12 * 60, order.getRestartDelay());   // 7 minutes off, rounded up to 6-minute steps
        // A one-time entry is removed from the stored schedule once ordered, and the schedule's
        // enable flag is left false.
        assertTrue(HostProbe.waitFor(() -> current().numEntries() == 0));
        assertFalse(current().getEnable());

        // a schedule stored disabled orders nothing, though its entry is enabled and due
        schedule = new ScheduleShutdown();
        schedule.addEntry(true, ScheduleShutdown.kNever, new Date(System.currentTimeMillis() + 5 * kMinute), 7);
        schedule.setEnable(false);
        theProbe.theDataSource.set(ScheduleShutdown.kOid, schedule);
        Thread.sleep(1500);
        // Still the one order from earlier in this test, so the disabled schedule added none.
        assertEquals(1, theUps.theOrders.size());
    }

    @Test
    @Order(2)
    void dailyAndWeeklyAtOneTimeOrderTheWeeklyOnceAndMoveOnUnlessAShutdownIsUnderWay() throws Exception
    {
        // Clears the previous test's order so that index 0 is this test's order.
        theUps.theOrders.clear();
        // Both entries share this start, so they overlap.
        Date start = new Date(System.currentTimeMillis() + 5 * kMinute);
        ScheduleShutdown schedule = new ScheduleShutdown();
        schedule.addEntry(true, ScheduleShutdown.kDaily, start, 30);
        schedule.addEntry(true, ScheduleShutdown.kWeekly, start, 60);
        theProbe.theDataSource.set(ScheduleShutdown.kOid, schedule);
        assertTrue(HostProbe.waitFor(() -> theUps.theOrders.size() == 1));
        assertEquals(60 * 60, theUps.theOrders.get(0).getRestartDelay());   // the weekly entry wins the overlap
        // the schedule is moved on in place, one entry after the other: wait for the last one
        assertTrue(HostProbe.waitFor(() -> current().getEntry(1).getStartDate().getTime() > start.getTime()));
        // The daily entry moves by exactly one day (start + 1440 min) and the weekly one by one
        // week (start + 10080 min).
        assertEquals(start.getTime() + 24 * 60 * kMinute, current().getEntry(0).getStartDate().getTime());
        assertEquals(start.getTime() + 7 * 24 * 60 * kMinute, current().getEntry(1).getStartDate().getTime());
        // After moving on, the next starts are a day or more away, so no second order may appear.
        Thread.sleep(1000);
        assertEquals(1, theUps.theOrders.size());

        // an admin shutdown already under way: the scheduled one is not ordered, but it is used up
        theUps.theShutdownInProgress = theUps.theOrders.get(0);
        schedule = new ScheduleShutdown();
        schedule.addEntry(true, ScheduleShutdown.kNever, new Date(System.currentTimeMillis() + 5 * kMinute), 6);
        theProbe.theDataSource.set(ScheduleShutdown.kOid, schedule);
        // The entry is still used up (removed) even though no order is made for it.
        assertTrue(HostProbe.waitFor(() -> current().numEntries() == 0));
        assertEquals(1, theUps.theOrders.size());
        // Reset so that later tests do not see a shutdown in progress.
        theUps.theShutdownInProgress = null;
    }

    @Test
    @Order(3)
    void shutdownConditionSetsTheTriggersAndLowBatteryRunsTheSequence() throws Exception
    {
        // Each accepted value is stored and read back unchanged; "run_limit" is set last and stays
        // in force.
        for (String condition : new String[] {"immediately", "timed", "run_limit"})
        {
            assertTrue(theProbe.theDataSource.set(ShutdownCondition.kOid, condition).wasSuccessful());
            assertEquals(condition, theProbe.theDataSource.get(ShutdownCondition.kOid).getValue());
        }
        // An unknown value throws InvalidValueException and leaves the last valid condition in
        // place.
        assertThrows(InvalidValueException.class, () -> theProbe.theDataSource.set(ShutdownCondition.kOid, "sometimes"));
        assertEquals("run_limit", theProbe.theDataSource.get(ShutdownCondition.kOid).getValue());

        // on the run limit the time on battery no longer shuts down, a low runtime does
        Files.deleteIfExists(kCommands);
        theProbe.publish(new Event(TimeOnBatteryThresholdExceeded.kOid, true));
        // Two seconds for a shutdown that must not happen; the file must still be absent.
        Thread.sleep(2000);
        assertFalse(Files.exists(kCommands));
        theProbe.publish(new Event(LowRuntimeRemaining.kOid, true));
        // read returns "" while the file is missing, so polling does not throw; the second
        // argument shows the file's text on failure.
        assertTrue(HostProbe.waitFor(() -> read(kCommands).equals("shutdown 0\n")), read(kCommands));
    }

    /**
     * Wraps the data source's checked exceptions so the call can be used inside the waitFor
     * lambdas.
     */
    static ScheduleShutdown current() 
    {
        try
        {
            return (ScheduleShutdown) theProbe.theDataSource.get(ScheduleShutdown.kOid).getValue();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Any missing or unreadable file yields "", never an exception, so it can be polled until the
     * command has written it.
     */
    static String read(Path aFile)
    {
        try
        {
            return Files.exists(aFile) ? Files.readString(aFile) : "";
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
