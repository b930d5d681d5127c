package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.EventTracker.EventTracker;
import com.meldevo.m11.components.SystemLogger.SystemLogger;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyLost;
import com.meldevo.m11.ds.services.EventTracker.GetAllEventStates;
import com.meldevo.m11.ds.services.EventTracker.GetEventState;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The agent host with the EventTracker and the SystemLogger in comps.m11: the tracker keeps each event's
 * state and reads it back, and a new link to the UPS clears the power events; the system logger hands
 * each mapped event to its executable (here a script that writes it with its time).
 */
class PicardLogsEventTrackerTest
{
    @Test
    void tracksEventStatesAndSystemLoggerRecordsMappedEvents() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        // The paths are absolute, so the executable and the log it writes do not depend on the
        // working directory it runs in.
        Path script = Paths.get("syslog.sh").toAbsolutePath();
        Path log = Paths.get("syslog.txt").toAbsolutePath();
        Files.deleteIfExists(log);
        // Each call appends one line: epoch seconds, then all arguments joined by spaces ($*).
        Files.writeString(script, "#!/bin/sh\necho \"$(date +%s) $*\" >> " + log + "\n");
        // The script needs its execute bit. setPosixFilePermissions throws
        // UnsupportedOperationException where the file system is not POSIX.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        // Only LowBattery is mapped, so MinimumRedundancyLost never reaches the executable.
        Files.writeString(Paths.get("eventmappings.txt"), "# oid event #description\n" + LowBattery.kOid + " LowBattery #Battery low\n");
        // The SystemLogger section is added just before the closing tag of the copied config.
        String cfg = Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>",
            "<SystemLogger>\n  <String><Name>EventMappingsFile</Name><Value>eventmappings.txt</Value></String>\n"
            + "  <String><Name>SystemLoggerExe</Name><Value>" + script + "</Value></String>\n</SystemLogger>\n</M11Cfg>");
        Files.writeString(Paths.get("m11.cfg"), cfg);
        Files.writeString(Paths.get("comps.m11"), EventTracker.class.getName() + "\n" + SystemLogger.class.getName() + "\n" + HostProbe.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        assertTrue(HostProbe.waitFor(PicardApplication::isStartupComplete));
        HostProbe probe = HostProbe.theInstance;
        IDataSource bus = probe.theDataSource;

        // Before any event is published, the state is the default false.
        assertEquals(Boolean.FALSE, bus.get(GetEventState.kOid, LowBattery.kOid).getValue());
        // Taken before publishing, so the time the script writes cannot be earlier.
        long before = System.currentTimeMillis() / 1000;
        probe.publish(new Event(LowBattery.kOid, true));
        probe.publish(new Event(MinimumRedundancyLost.kOid, true));
        // The state is read with no wait: it is expected as soon as publish returns.
        assertEquals(Boolean.TRUE, bus.get(GetEventState.kOid, LowBattery.kOid).getValue());
        assertTrue(((String) bus.get(GetAllEventStates.kOid).getValue()).contains(MinimumRedundancyLost.kOid + "=true"));

        // the mapped event reaches the executable, which writes it with its time
        assertTrue(HostProbe.waitFor(() -> Files.exists(log)));
        List<String> lines = Files.readAllLines(log);
        // One line only: the unmapped event wrote nothing.
        assertEquals(1, lines.size());
        String[] words = lines.get(0).split(" ");
        assertTrue(Long.parseLong(words[0]) >= before);
        assertEquals("LowBattery", words[1]);
        // the description comes as one argument, without quote marks
        assertEquals("LowBattery Battery low", lines.get(0).substring(words[0].length() + 1));

        // a new link to the UPS clears the power events: back to their defaults, the others gone
        probe.publish(new Event(CommunicationEstablished.kOid, true));
        assertEquals(Boolean.FALSE, bus.get(GetEventState.kOid, LowBattery.kOid).getValue());
        assertFalse(((String) bus.get(GetAllEventStates.kOid).getValue()).contains(MinimumRedundancyLost.kOid.toString()));
        // CommunicationEstablished itself stays tracked, as true.
        assertEquals(Boolean.TRUE, bus.get(GetEventState.kOid, CommunicationEstablished.kOid).getValue());
        probe.stopHost();
    }
}
