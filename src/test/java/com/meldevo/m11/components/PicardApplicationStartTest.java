package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.ds.arch.application.Debug;
import com.meldevo.m11.ds.arch.application.M11VersionNumber;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * The agent host started as the README starts it, on a copy of run-picard (its m11.cfg and etc/):
 * it reads its log configuration, starts the component comps.m11 names, and ends on FinalShutdown.
 */
class PicardApplicationStartTest
{
    @Test
    void agentStartsListedComponentsAndEndsOnFinalShutdown() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(Paths.get("logs/picard.log"));
        Files.writeString(Paths.get("comps.m11"), HostProbe.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null));
        HostProbe probe = HostProbe.theInstance;
        assertTrue(HostProbe.waitFor(PicardApplication::isStartupComplete));
        assertTrue(Files.exists(Paths.get("logs/picard.log")));
        // the application answers its version, and the debug id is not taken for it
        assertNotNull(probe.theDataSource.get(M11VersionNumber.kOid).getValue());
        assertThrows(InvalidObjectIdException.class, () -> probe.theDataSource.get(Debug.kOid));

        probe.stopHost();
        assertEquals(0, probe.theStopped.getCount());
        host.join(10000);
        assertFalse(host.isAlive());
    }
}
