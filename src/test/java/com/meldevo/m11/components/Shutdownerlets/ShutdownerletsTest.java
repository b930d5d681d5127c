package com.meldevo.m11.components.Shutdownerlets;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.shutdowner.ShutdownerletManager;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.Exchange;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.CancelShutdownerletRun;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Name;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Shutdown;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The six shutdownerlets loaded from shutdownerlets.m11 by the shutdownerlet manager, with their
 * settings in a storage file: on Shutdown each enabled one runs its command after its own delay
 * (the applications' helper and the OS shutdown command are recording scripts here).
 */
class ShutdownerletsTest
{
    /**
     * Absolute, because the path is written into the helper script, which may run from another
     * directory.
     */
    static final Path kCommands = Paths.get("commands.log").toAbsolutePath();
    static ShutdownerletManager theManager;

    @BeforeAll
    static void loadShutdownerlets() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run").resolve("group1");
        Files.createDirectories(Paths.get("bin"));
        // The recording shutdown script from the run folder, copied over any earlier copy.
        Files.copy(run.resolve("bin").resolve("shutdown"), Paths.get("bin", "shutdown"), StandardCopyOption.REPLACE_EXISTING);
        Path helper = Paths.get("bin", "appshutdown").toAbsolutePath();
        // The helper appends "app" and its arguments to the log.
        Files.writeString(helper, "#!/bin/sh\necho \"app $*\" >> " + kCommands + "\n");
        helper.toFile().setExecutable(true);
        String[] shutdownerlets = {"Exchange", "IIS", "Notes", "OS", "SQL", "Siebel"};
        StringBuilder list = new StringBuilder();
        for (String name : shutdownerlets)
            list.append("com.meldevo.m11.components.Shutdownerlets.").append(name).append("Shutdownerlet.").append(name).append("Shutdownerlet\n");
        Files.writeString(Paths.get("shutdownerlets.m11"), list);

        // Starts each run from an empty M11Cfg root before the settings are written.
        Files.writeString(Paths.get("shutdownerlets.cfg"), "<?xml version='1.0'?>\n<M11Cfg>\n</M11Cfg>\n");
        XmlPermanentStorage storage = new XmlPermanentStorage("shutdownerlets.cfg");
        storage.writeData(new ComponentID("OSShutdownerlet"), "ShutdownExe", Paths.get("bin", "shutdown").toAbsolutePath().toString());
        // OS runs 2 s after the Exchange helper's delay of 0. The other applications get no
        // Enabled setting.
        storage.writeData(new ComponentID("OSShutdownerlet"), "ExecutionDelay", Integer.valueOf(2));
        storage.writeData(new ComponentID("Shutdownerlets"), "ShutdownExe", helper.toString());
        storage.writeData(new ComponentID("ExchangeShutdownerlet"), "Enabled", Boolean.TRUE);
        storage.writeData(new ComponentID("ExchangeShutdownerlet"), "ExecutionDelay", Integer.valueOf(0));
        theManager = new ShutdownerletManager("comp", "bin", storage);
    }

    @Test
    void enabledShutdownerletsRunTheirCommandsInTheOrderOfTheirDelays() throws Exception
    {
        Files.deleteIfExists(kCommands);
        theManager.setAll(Shutdown.kOid, null);
        // the Exchange helper after its delay of 0 s (and the runner's 5 s margin), the OS 2 s later;
        // the other applications are not enabled
        assertTrue(HostProbe.waitFor(() -> read().contains("shutdown")), read());
        // Exact content: the Exchange line first, the OS line after it, and nothing from the other
        // four.
        assertEquals("app ShutdownExchange.dll\nshutdown \n", read());

        Vector delays = theManager.getAll(DelayBeforeExecuting.kOid);
        // The stored OS delay comes back as the Integer 2.
        assertTrue(delays.stream().anyMatch(b -> ((VariableBinding) b).getObjectId().equals(OSshutdown.kOid)
                                                && ((VariableBinding) b).getValue().equals(2)), delays.toString());
        // the names come from the bundles of the shutdownerlet folder
        String exchange = null;
        for (Object binding : theManager.getAllFormatters(Name.kOid))
            if (((VariableBinding) binding).getObjectId().equals(Exchange.kOid))
                exchange = ((IFormatter) ((VariableBinding) binding).getValue()).format(null);
        assertEquals("Microsoft Exchange", exchange);
    }

    @Test
    void aCancelledRunRunsNoCommand() throws Exception
    {
        Files.deleteIfExists(kCommands);
        theManager.setAll(Shutdown.kOid, null);
        // Cancels half a second in, well before the runner's 5 s margin has passed.
        Thread.sleep(500);
        theManager.setAll(CancelShutdownerletRun.kOid, Boolean.TRUE);
        // Longer than the 5 s margin plus the OS's 2 s, so any command not stopped would have run.
        Thread.sleep(8000);
        assertEquals("", read());
    }

    /**
     * Returns "" when the log is missing or unreadable, so polling simply carries on.
     */
    static String read()
    {
        try
        {
            return Files.exists(kCommands) ? Files.readString(kCommands) : "";
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
