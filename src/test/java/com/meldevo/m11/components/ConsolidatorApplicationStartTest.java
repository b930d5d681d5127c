package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.ConsolidatorApplication;
import com.meldevo.m11.ds.services.Security.http.UserList;
import java.util.Collections;
import java.util.Enumeration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;

/**
 * The server host started as the README starts it, on a copy of run-consolidator with the storage
 * argument xml: it loads the components comps.m11 names, keeps m11.cfg as xml, and ends on FinalShutdown.
 * The run folder's pcssconfig.ini lets the Security component start: it serves the user of m11.cfg.
 */
class ConsolidatorApplicationStartTest
{
    @Test
    void serverLoadsItsComponentsOnTheChosenStorageAndEndsOnFinalShutdown() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-consolidator");
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(run.resolve("pcssconfig.ini"), Paths.get("pcssconfig.ini"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(Paths.get("pcssconfig_backup.ini"));
        // Only Security and the probe are loaded, so startup completes without any other run
        // folder files.
        Files.writeString(Paths.get("comps.m11"), "com.meldevo.m11.components.Security.Security\n" + HostProbe.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> ConsolidatorApplication.main(new String[] {"xml"}), "server");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(ConsolidatorApplication::isStartupComplete));
        // With the storage argument xml, m11.cfg is written back as xml, so it starts with the xml
        // declaration.
        assertTrue(Files.readString(Paths.get("m11.cfg")).startsWith("<?xml"));
        Enumeration users = (Enumeration) HostProbe.theInstance.theDataSource.get(UserList.kOid).getValue();
        assertEquals(Collections.singletonList("admin"), Collections.list(users));

        HostProbe.theInstance.stopHost();
        // A count of 0 on theStopped shows that stopHost ran to the end.
        assertEquals(0, HostProbe.theInstance.theStopped.getCount());
        // The host thread must return from main within 10 s of FinalShutdown.
        host.join(10000);
        assertFalse(host.isAlive());
    }
}
