package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.util.ObjectOutputStreamUIDReplace;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.Hashtable;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/**
 * A hash m11.cfg of an older release, whose schedule entries carry another serialVersionUID: the
 * agent host rewrites it in the current form at its start, and its storage then reads it.
 */
class PicardConfigUpgradeTest
{
    @Test
    void anOlderConfigIsRewrittenAtTheStart() throws Exception
    {
        ScheduleShutdown schedule = new ScheduleShutdown();
        schedule.addEntry(true, ScheduleShutdown.kWeekly, new Date(0), 30);
        Hashtable cfg = new Hashtable();
        cfg.put("host.ApplicationDirectory", ".");
        cfg.put("Application.Application_Name", "Agent");
        cfg.put("ShutdownBehavior.Schedule", schedule);
        try (ObjectOutputStreamUIDReplace out = new ObjectOutputStreamUIDReplace(new FileOutputStream("m11.cfg")))
        {
            // The schedule entries are written under serialVersionUID 1, not the current one, so
            // the file reads like an older release's. The plain read below must fail on it, which
            // shows the host really had a file to rewrite.
            out.addSerialVersionUIDReplacement(ScheduleShutdown.ScheduleEntry.class, 1L);
            out.writeObject(cfg);
        }
        assertThrows(InvalidClassException.class, () -> new ObjectInputStream(new FileInputStream("m11.cfg")).readObject());
        Files.deleteIfExists(Paths.get("m11.bak"));
        Files.writeString(Paths.get("comps.m11"), HostProbe.class.getName() + "\n");

        // main runs blocking in its own thread and returns only after stopHost; the join at the
        // end checks this.
        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"hash"}), "agent");
        // A daemon thread, so a host that never returns cannot keep the JVM alive after the test.
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(PicardApplication::isStartupComplete));

        // After the start, the same plain read succeeds, so the host has rewritten the file under
        // the current UID.
        Hashtable rewritten = (Hashtable) new ObjectInputStream(new FileInputStream("m11.cfg")).readObject();
        ScheduleShutdown read = (ScheduleShutdown) rewritten.get("ShutdownBehavior.Schedule");
        assertEquals(ScheduleShutdown.kWeekly, read.getEntry(0).getPeriodicity());
        HostProbe.theInstance.stopHost();
        host.join(10000);
        assertFalse(host.isAlive());
    }
}
