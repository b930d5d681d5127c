package com.meldevo.pcns.configservice.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.errorservice.ApplicationErrorEvent;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The check of the whole ini that the Spring context schedules after the start, with the
 * collaborators the context hands it, on the run folder's ini with a few faults put in.
 */
class ConfigurationValidationTaskTest
{
    /**
     * A copy-on-write list keeps the messages visible whichever thread adds them.
     */
    private final List<String> eventLog = new CopyOnWriteArrayList<>();

    /** The error handler, as far as the check uses it: the code's messages, formatted by the real one. */
    private class EventLog implements ApplicationErrorHandler
    {
        public void put(String cause) { eventLog.add(cause); }
        public void put(ApplicationErrorEvent event) { }
        public void setPaused(boolean paused) { }
        public boolean isPaused() { return false; }
        public void clearLog() { }
        public boolean isLogEmpty() { return eventLog.isEmpty(); }
        public void waitOnReady() { }
        public void suspend(boolean suspend) { }
        public void put(String key, Object... parameters) { eventLog.add(formatMessage(key, parameters)); }
        public String formatMessage(String key, Object... parameters)
        {
            // Formatting goes through the context's handler, so the texts compared below are the
            // code's own messages.
            return ServiceManager.getInstance().getApplicationErrorHandler().formatMessage(key, parameters);
        }
        public void stop() { }
    }

    @Test
    void badEntriesAreReportedWithTheCodesMessagesAndAFaultyIniIsCopiedAside() throws Exception
    {
        Path shipped = Paths.get(System.getProperty("basedir", "."), "run", "group1", "pcnsconfig.ini");
        // Each replace matches exact text including "\n". If the shipped ini's spacing or line
        // endings differ, a replace silently does nothing and a later assertion fails.
        String ini = Files.readString(shipped)
            .replace("protocol = http\nhttpPort", "protocol = gopher\nhttpPort")
            .replace("logfile = EventLog.txt\n", "")
            .replace("logsize = 1000\n", "logsize = 1000\nlogcolour = red\nlogfont = mono\nlogstyle = bold\nlogwidth = 80\n")
            .replace("[Licensing]\n", "[Licensing]\nlicensingActivationId = ACT-1\n");
        Files.writeString(Paths.get("pcnsconfig.ini"), ini);
        // The backup carries the same faults, so the https in the expected message does not come
        // from the backup.
        Files.writeString(Paths.get("pcnsconfig_backup.ini"), ini);
        // Copies left by earlier runs are removed, so the .faulty file found after the check is
        // this run's.
        for (File faulty : new File(".").listFiles((dir, name) -> name.endsWith(".faulty")))
            Files.delete(faulty.toPath());

        try
        {
            check();
        }
        finally
        {
            // the later test classes of the run find the shipped ini again
            Files.copy(shipped, Paths.get("pcnsconfig.ini"), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(shipped, Paths.get("pcnsconfig_backup.ini"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void check() throws Exception
    {
        ServiceManager services = ServiceManager.getInstance();
        ConfigurationValidationTask task = new ConfigurationValidationTask(services.getVirtualConfigurationManager(),
            services.getAdvancedSetupHelper(), services.getVMPrioritizationUtils(), services.getThreadService(),
            services.getConfigurationManager(), new EventLog());
        task.setLicensingUtils(services.getLicensingUtils());
        // run() is called directly, so all the checks are done when it returns.
        task.run();

        assertTrue(eventLog.contains("Configuration error: the value of protocol in section [Networking] is not valid; https is used instead."), eventLog.toString());
        assertTrue(eventLog.contains("Configuration error: key logfile is missing from section [EventLog]."));
        // the shipped ini holds every other key the validation requires (the events' ones too)
        assertEquals(1, eventLog.stream().filter(line -> line.contains("is missing from section")).count(), eventLog.toString());
        assertTrue(eventLog.contains("Configuration error: unknown key logcolour has been deleted from section [EventLog]."));
        // the shipped ini holds no key that the validation deletes
        assertEquals(4, eventLog.stream().filter(line -> line.contains("unknown key")).count(), eventLog.toString());
        // an activation ID not of the licensing form is dropped
        assertEquals(null, services.getConfigurationManager().getString("Licensing", "licensingActivationId"));
        // The first match is taken, which relies on the earlier removal of every .faulty file.
        Path faulty = new File(".").listFiles((dir, name) -> name.startsWith("pcnsconfig.ini.") && name.endsWith(".faulty"))[0].toPath();
        assertTrue(Files.readString(faulty).contains("protocol = gopher"));
    }
}
