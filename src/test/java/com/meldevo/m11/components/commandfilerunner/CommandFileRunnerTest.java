package com.meldevo.m11.components.commandfilerunner;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.eventlogger.EventLogger;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.commandExecution.CommandExecution;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/** A command file configured for an event runs when the event arrives; its output goes to cmdfile.log and its start to the event log. */
class CommandFileRunnerTest
{
    static class Message implements IFormatter
    {
        public String format(Object aValue) { return format(aValue, Locale.getDefault()); }
        public String format(Object aValue, Locale aLocale) { return "On battery"; }
    }

    @Test
    void configuredCommandFileRunsOnItsEventAndItsOutcomeIsLogged() throws Exception
    {
        Path cmdFile = Files.createDirectories(Paths.get("..", "user_files").toAbsolutePath().normalize()).resolve("onbattery-cf.sh");
        // The script echoes its second argument, and the output assertion expects the event's text
        // there.
        Files.writeString(cmdFile, "#!/bin/sh\necho \"ran for $2\"\n");
        // Without the execute bit the runner cannot start the script.
        cmdFile.toFile().setExecutable(true);
        Path output = Paths.get("cmdfile.log");
        Path eventLog = Paths.get("EventLog.txt");
        // Output and log from earlier runs are removed so the waits see only this run.
        Files.deleteIfExists(output);
        Files.deleteIfExists(eventLog);
        ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
        config.setProperty("Events", "event_PowerFailed_commandFilePath", cmdFile.toString());
        // A zero delay makes the file run as soon as its event arrives.
        config.setProperty("Events", "event_PowerFailed_commandFileDelay", 0);
        config.setProperty("Events", "event_PowerFailed_commandFileDuration", 0);
        config.setProperty("Events", "event_PowerFailed_enableCommandFile", true);

        HostProbe probe = HostProbe.startHost(EventLogger.class.getName(), CommandFileRunner.class.getName());
        try
        {
            // No command file is configured for PowerRestored, so any run logged comes from
            // PowerFailed.
            probe.publish(new Event(UtilityLineStatus.PowerRestored.getObjectId(), new Message()));   // no file for it
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new Message()));
            assertTrue(HostProbe.waitFor(() -> read(output).contains("ran for On battery")), read(output));
            // The whole log must be a single bracketed-timestamp line with the script's output, so
            // a second run would fail the match.
            assertTrue(read(output).matches("\\[.+\\] - ran for On battery\\s*"), read(output));
            assertTrue(HostProbe.waitFor(() -> read(eventLog).contains("Command file started.")), read(eventLog));
        }
        finally
        {
            probe.stopHost();
            // The configuration outlives the host, so the event's command file is switched off
            // again for later tests.
            config.setProperty("Events", "event_PowerFailed_enableCommandFile", false);
        }
    }

    @Test
    void cancelStopsEveryPendingRunOfTheEvent() throws Exception
    {
        Path cmdFile = Files.createDirectories(Paths.get("..", "user_files").toAbsolutePath().normalize()).resolve("cancel-cf.sh");
        Files.writeString(cmdFile, "#!/bin/sh\necho ran\n");
        cmdFile.toFile().setExecutable(true);
        Path output = Paths.get("cmdfile.log");
        Files.deleteIfExists(output);
        ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
        config.setProperty("Events", "event_PowerFailed_commandFilePath", cmdFile.toString());
        // A one-second delay against the three-second wait below: any run that was not cancelled
        // would have written by then.
        config.setProperty("Events", "event_PowerFailed_commandFileDelay", 1);
        config.setProperty("Events", "event_PowerFailed_commandFileDuration", 0);
        config.setProperty("Events", "event_PowerFailed_enableCommandFile", true);

        HostProbe probe = HostProbe.startHost(CommandFileRunner.class.getName());
        try
        {
            // the event arrives twice before its delay is over, then power returns
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new Message()));
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new Message()));
            // The inactive event must cancel both pending runs, not only the last one queued.
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), false));
            Thread.sleep(3000);
            assertFalse(read(output).contains("ran"), read(output));
        }
        finally
        {
            probe.stopHost();
            config.setProperty("Events", "event_PowerFailed_enableCommandFile", false);
        }
    }

    @Test
    void registeringACommandFileLeavesTheShutdownCommandFileOn() throws Exception
    {
        Path cmdFile = Files.createDirectories(Paths.get("..", "user_files").toAbsolutePath().normalize()).resolve("register-cf.sh");
        Files.writeString(cmdFile, "#!/bin/sh\n");
        cmdFile.toFile().setExecutable(true);
        ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
        // The shutdown command file is turned on first, so the test shows that registering leaves
        // it on.
        config.setProperty("Shutdown", "shutdownCommandFileEnabled", true);

        HostProbe probe = HostProbe.startHost(CommandFileRunner.class.getName());
        try
        {
            CommandFile file = new CommandFile(cmdFile.toString(), UtilityLineStatus.PowerFailed.getObjectId(), 0, 0);
            // Registering the file must also enable the event's command file setting.
            assertTrue(probe.theDataSource.set(CommandExecution.RegisterCommandToExecute.getObjectId(), file).wasSuccessful());
            assertTrue(config.getBoolean("Events", "event_PowerFailed_enableCommandFile"));
            assertTrue(config.getBoolean("Shutdown", "shutdownCommandFileEnabled"));
        }
        finally
        {
            probe.stopHost();
            config.setProperty("Shutdown", "shutdownCommandFileEnabled", false);
            config.setProperty("Events", "event_PowerFailed_enableCommandFile", false);
        }
    }

    private static String read(Path aFile)
    {
        // A missing file reads as empty, so the waits keep trying and failure messages stay
        // readable.
        try { return Files.readString(aFile); } catch (Exception e) { return ""; }
    }
}
