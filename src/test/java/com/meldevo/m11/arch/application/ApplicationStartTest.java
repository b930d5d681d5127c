package com.meldevo.m11.arch.application;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * The host started as the README starts it, in a copy of the run folder (surefire's working
 * directory): the components of comps.m11 start, AllComponentsStarted arrives, FinalShutdown ends it.
 */
class ApplicationStartTest
{
    @Test
    void hostStartsListedComponentsAndEndsOnFinalShutdown() throws Exception
    {
        // run/group1's config is copied into the working directory.
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run/group1");
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Deleting m11.bak makes the final comparison show that the host wrote the backup during
        // this run.
        Files.deleteIfExists(Paths.get("m11.bak"));
        // The missing class comes first, to show the host reports it and still starts the
        // component after it.
        Files.writeString(Paths.get("comps.m11"),
            "com.example.NoSuchComponent\n" + StartProbeComponent.class.getName() + "\n");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // Autoflush puts what the host thread prints into the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        // main runs in its own thread because it does not return until FinalShutdown.
        Thread host = new Thread(() -> Application.main(new String[] {"hash"}), "host");
        try
        {
            host.start();
            assertTrue(waitFor(() -> StartProbeComponent.theInstance != null));
            StartProbeComponent probe = StartProbeComponent.theInstance;
            assertTrue(probe.theStarted.await(10, TimeUnit.SECONDS));
            assertTrue(probe.theAllStarted.await(10, TimeUnit.SECONDS));
            // FinalShutdown is published only once the host thread is waiting.
            assertTrue(waitFor(() -> host.getState() == Thread.State.WAITING));

            probe.publish(new Event(FinalShutdown.kOid));
            assertTrue(probe.theStopped.await(10, TimeUnit.SECONDS));
            host.join(10000);
            assertFalse(host.isAlive());
        }
        finally
        {
            // System.out is restored even when an assertion fails.
            System.setOut(saved);
        }
        String printed = out.toString();
        assertTrue(printed.contains("UPS Power Management Host"), printed);
        assertTrue(printed.contains("Copyright"), printed);
        assertTrue(printed.contains("Class not found: com.example.NoSuchComponent"), printed);
        // the xml run folder was converted to the hash store, with its backup
        assertFalse(Files.readString(Paths.get("m11.cfg"), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("<?xml"));
        assertArrayEquals(Files.readAllBytes(Paths.get("m11.cfg")), Files.readAllBytes(Paths.get("m11.bak")));
    }

    private static boolean waitFor(java.util.function.BooleanSupplier aCondition) throws InterruptedException
    {
        // Polls for up to 10 seconds (200 × 50 ms). The last check lets a condition met during the
        // final sleep still pass.
        for (int i = 0; i < 200 && !aCondition.getAsBoolean(); i++) Thread.sleep(50);
        return aCondition.getAsBoolean();
    }
}
