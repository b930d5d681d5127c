package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.ds.host.operatingSystemGroup.PowerSuspend;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;

/**
 * The agent host on a copy of run-picard's settings starts ShutdownBehavior and Host, as its
 * comps.m11 lists them: ShutdownBehavior answers its schedule (none yet) and Host the OS power
 * status on the data bus.
 */
class AgentShutdownComponentsTest
{
    @Test
    void agentStartsShutdownBehaviorAndHostFromItsRunFolder() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        // Settings are copied unchanged; only comps.m11 is narrowed.
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        // the two components of run-picard/comps.m11 that this job names (the others are started by their own tests)
        Files.writeString(Paths.get("comps.m11"), "com.meldevo.m11.components.ShutdownBehavior.ShutdownBehavior\n"
            + "com.meldevo.m11.components.host.Host\n" + HostProbe.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null));
        HostProbe probe = HostProbe.theInstance;
        // Both components are read only after startup completes.
        assertTrue(HostProbe.waitFor(PicardApplication::isStartupComplete));

        ScheduleShutdown schedule = (ScheduleShutdown) probe.theDataSource.get(ScheduleShutdown.kOid).getValue();
        // A fresh schedule has no entries.
        assertEquals(0, schedule.numEntries());
        assertEquals(Boolean.FALSE, probe.theDataSource.get(PowerSuspend.kOid).getValue());
        // Stopping the host must end PicardApplication.main, so its thread ends within 10 s.
        probe.stopHost();
        host.join(10000);
        assertFalse(host.isAlive());
    }
}
