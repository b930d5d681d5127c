package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.util.OEMDebug.OEMDebug;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;

/**
 * The agent host with an OEM debug file (pcbeproxy.dbg) beside it: its OEM messages go to the
 * target the file names, the watchdog logs to proclog.txt, and the service stop (the event the
 * service wrapper dispatches) ends the host and the watchdog.
 */
class PicardOemDebugTest
{
    @Test
    void oemDebugLogsTheStartAndTheServiceStopEndsHostAndWatchdog() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Paths.get("comps.m11"), HostProbe.class.getName() + "\n");
        // Severity OEM goes to oem.log with maxsize 100. The template writes the severity, a space
        // and the message, hence "OEM All components have started." below.
        Files.writeString(Paths.get("pcbeproxy.dbg"),
            "severity OEM\ntarget oem.log maxsize 100\nformat {\n+ severity OEM\ntemplate {\n{Severity} {LogMessage}\n}\n}\n}\n");
        Files.deleteIfExists(Paths.get("oem.log"));
        Files.deleteIfExists(Paths.get("proclog.txt"));
        // The finally removes pcbeproxy.dbg, so later host starts and tests run without OEM debug.
        try
        {
            System.setProperty("picard.main.thread", "blocking");
            Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
            host.setDaemon(true);
            host.start();
            assertTrue(HostProbe.waitFor(PicardApplication::isStartupComplete));
            assertTrue(HostProbe.waitFor(() -> read("oem.log").contains("OEM All components have started.")), read("oem.log"));

            // Sends the service-stopped event the way the service wrapper would.
            PicardApplication.dispatchSCMEvent(PicardApplication.SERVICE_STOPPED);
            host.join(10000);
            assertFalse(host.isAlive());
            // A count of 0 means the probe's own stop ran before the host ended.
            assertEquals(0, HostProbe.theInstance.theStopped.getCount());
            // The watchdog writes its stop after the host ends, so this waits for it.
            assertTrue(HostProbe.waitFor(() -> read("proclog.txt").endsWith("- stop\n")), read("proclog.txt"));
            assertTrue(read("proclog.txt").contains("- start\n"));
        }
        finally
        {
            Files.deleteIfExists(Paths.get("pcbeproxy.dbg"));
        }
    }

    @Test
    void aTargetWhoseMaxsizeIsNoNumberIsSkippedAndTheLinesAfterItStillCount() throws Exception
    {
        // The maxsize of the first target is not a number. The lines after it must still be read,
        // so later.log has to receive the message.
        Files.writeString(Paths.get("pcbeproxy.dbg"), "target bad.log maxsize ten\nseverity OEM\n"
            + "target later.log maxsize 1000\nformat {\n+ severity OEM\ntemplate {\n{LogMessage}\n}\n}\n}\n");
        Files.deleteIfExists(Paths.get("later.log"));
        try
        {
            // OEM debug is set up directly, with no host and no arguments.
            OEMDebug.setupOEMDebug(new String[0]);
            OEMDebug.log("after the bad target");
            assertTrue(HostProbe.waitFor(() -> read("later.log").contains("after the bad target")), read("later.log"));
        }
        finally
        {
            Files.deleteIfExists(Paths.get("pcbeproxy.dbg"));
        }
    }

    private static String read(String aFile)
    {
        // A missing or unreadable file reads as "", so the waits try again.
        try { return Files.exists(Paths.get(aFile)) ? Files.readString(Paths.get(aFile)) : ""; }
        catch (java.io.IOException e) { return ""; }
    }
}
