package com.meldevo.m11.components.shutdowner;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.eventlogger.EventLogger;
import com.meldevo.m11.components.shutdowner.hosts.StandardHost;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The Shutdowner started by the host, with the OS shutdownerlet of shutdownerlets.m11: a
 * triggering event runs the command file for its duration, then the OS shutdown command after its
 * delay; a cancelling event stops it; where a licence is needed and refused, nothing runs.
 */
class ShutdownSequenceTest
{
    @Test
    void triggerRunsCommandFileThenOsShutdownCancelStopsItLicenceRefusesIt() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run/group1");
        // The OS shutdownerlet configuration is copied into the working directory before the host
        // starts.
        Files.copy(run.resolve("shutdownerlets.m11"), Paths.get("shutdownerlets.m11"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Path userFiles = Files.createDirectories(Paths.get("..", "user_files").toAbsolutePath().normalize());
        Path cmdFile = userFiles.resolve("onbattery.sh");
        Path log = Paths.get("commands.log").toAbsolutePath();
        // The script appends "cmdfile" and its first argument to commands.log. The absolute log
        // path works from any directory the script runs in.
        Files.writeString(cmdFile, "#!/bin/sh\necho \"cmdfile $1\" >> " + log + "\n");
        cmdFile.toFile().setExecutable(true);
        ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
        config.setProperty("Shutdown", "shutdownCommand", Paths.get("bin", "shutdown").toAbsolutePath().toString());
        config.setProperty("Shutdown", "shutdownDelay", 1);
        config.setProperty("Shutdown", "shutdownCommandDuration", 90);
        config.setProperty("Shutdown", "shutdownCommandFileEnabled", true);
        config.setProperty("Shutdown", "shutdownCommandFile", cmdFile.toString());
        // The command file runs for 2 s and the OS command after a 1 s delay; these make up the 5
        // s lower bound checked below.
        config.setProperty("Shutdown", "shutdownCommandFileDuration", 2);

        Files.deleteIfExists(Paths.get("EventLog.txt"));
        HostProbe probe = HostProbe.startHost(EventLogger.class.getName(), Shutdowner.class.getName());
        try
        {
            assertTrue(probe.theDataSource.set(ShutdownGroup.AddShutdownTrigger.getObjectId(),
                new VariableBinding(UtilityLineStatus.PowerFailed.getObjectId(), 2)).wasSuccessful());

            // cancelled before its delay ends: nothing runs
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), true));
            Thread.sleep(500);
            // Cancelled after 500 ms, before the 2 s delay ends.
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), false));
            // This waits well past the point where the sequence would have run.
            Thread.sleep(3000);
            assertFalse(Files.exists(log));

            // a licensed tier whose licence the licence server refuses: refused
            config.setProperty("Networking", "VirtualInstall", "Hyper-V");
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), true));
            // The refusal is visible only in the event log, so the test waits for it there.
            assertTrue(HostProbe.waitFor(() -> String.join("\n", lines(Paths.get("EventLog.txt"))).contains("no valid licence")));
            assertFalse(Files.exists(log));
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), false));
            // The tier is cleared after the cancel, and the pause lets the cancel be handled
            // before the next trigger.
            config.setProperty("Networking", "VirtualInstall", "");
            Thread.sleep(500);

            // Timing starts at the triggering event.
            long start = System.currentTimeMillis();
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), true));
            assertTrue(HostProbe.waitFor(() -> Files.exists(log)));
            // Two lines: the command file's, then the OS shutdown command's.
            assertTrue(HostProbe.waitFor(() -> lines(log).size() == 2));
            long elapsed = System.currentTimeMillis() - start;
            List<String> lines = lines(log);
            assertTrue(lines.get(0).startsWith("cmdfile "), lines.toString());
            assertEquals("shutdown 2", lines.get(1));   // 90 s run as whole minutes
            assertTrue(elapsed >= 5000, "event delay 2 s + command file 2 s + OS delay 1 s: " + elapsed);
            // the event log names the event (a single power source: no aggregator fills the names)
            assertTrue(String.join("\n", lines(Paths.get("EventLog.txt"))).contains("Critical event Power failed: the shutdown sequence starts."));
        }
        finally
        {
            probe.stopHost();
            // The configuration manager belongs to the shared ServiceManager, so the command file
            // is disabled again for later tests.
            config.setProperty("Shutdown", "shutdownCommandFileEnabled", false);
        }
    }

    @Test
    void aSequenceEndingBeforeAWaypointReleasesTheSequenceWaitingThere() throws Exception
    {
        ServiceManager sm = ServiceManager.getInstance();
        // Only the host and the service manager are given; every other collaborator is null.
        MasterSequenceThread failed = new MasterSequenceThread(new StandardHost(sm), null, null, null, null, null, null, null, sm);
        MasterSequenceThread waiting = new MasterSequenceThread(new StandardHost(sm), null, null, null, null, null, null, null, sm);
        failed.StartSequence();
        // Both sequences are started before either reaches waypoint 0, so the one waiting there is
        // held until the other arrives or ends.
        waiting.StartSequence();
        Thread atWaypoint = new Thread(() -> waiting.WayPoint(0));
        atWaypoint.setDaemon(true);
        atWaypoint.start();
        // WAITING shows the thread is blocked at the waypoint before the other sequence is ended.
        assertTrue(HostProbe.waitFor(() -> atWaypoint.getState() == Thread.State.WAITING));
        // the other sequence threw before waypoint 0: its finally block ends it
        failed.EndSequence();
        // The join is bounded, so a hang fails the assertion instead of blocking the test; the
        // thread is a daemon.
        atWaypoint.join(5000);
        assertFalse(atWaypoint.isAlive(), "the sequence waiting at waypoint 0 hangs");
        waiting.EndSequence();
    }

    private static List<String> lines(Path aFile)
    {
        // A missing file reads as no lines.
        try { return Files.readAllLines(aFile); } catch (Exception e) { return List.of(); }
    }
}
