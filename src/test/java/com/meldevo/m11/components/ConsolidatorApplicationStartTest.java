package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.ConsolidatorApplication;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;

/**
 * The server host started as the README starts it, on a copy of run-consolidator with the storage
 * argument xml: it loads the component comps.m11 names, keeps m11.cfg as xml, and ends on FinalShutdown.
 */
class ConsolidatorApplicationStartTest
{
    @Test
    void serverLoadsItsComponentsOnTheChosenStorageAndEndsOnFinalShutdown() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-consolidator");
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Paths.get("comps.m11"), HostProbe.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> ConsolidatorApplication.main(new String[] {"xml"}), "server");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(ConsolidatorApplication::isStartupComplete));
        assertTrue(Files.readString(Paths.get("m11.cfg")).startsWith("<?xml"));

        HostProbe.theInstance.stopHost();
        assertEquals(0, HostProbe.theInstance.theStopped.getCount());
        host.join(10000);
        assertFalse(host.isAlive());
    }
}
