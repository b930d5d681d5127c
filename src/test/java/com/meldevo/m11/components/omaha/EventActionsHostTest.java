package com.meldevo.m11.components.omaha;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.Notifier.Notifier;
import com.meldevo.m11.components.commandfilerunner.CommandFileRunner;
import com.meldevo.m11.components.eventlogger.EventLogger;
import com.meldevo.m11.components.omaha.flexeventdescriptors.PowerFailedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.PowerRestoredDescriptor;
import com.meldevo.m11.components.shutdowner.Shutdowner;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.commandExecution.CommandExecution;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RegisterRecipientForNotification;
import com.meldevo.pcns.ServiceManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * Omaha and the action services, started by the host: once the UPS is heard from, Omaha sets its
 * default actions in the services; the actions of an event set through the data bus are kept across
 * a restart, run after their delays when the event arrives, and are cancelled when it clears first.
 */
class EventActionsHostTest
{
    private static final UtilityLineStatus kOnBattery = UtilityLineStatus.PowerFailed;
    /**
     * Relative to the working folder. The script appends to its absolute path, so the script and
     * read() use the same file.
     */
    private final Path theLog = Paths.get("commands.log");

    @Test
    void actionsSetOnTheBusSurviveARestartAndRunAfterTheirDelays() throws Exception
    {
        // The first start sets the actions and stops. The second start on the same m11.cfg must
        // find them already there, with no sets of its own.
        startWithOnBatteryActions().stopHost();
        OmahaBusProbe probe = start();
        try
        {
            Vector<VariableBinding> triggers = (Vector) probe.theBus.get(ShutdownGroup.ShutdownTriggers.getObjectId()).getValue();
            // The delay of 2 is the one given to AddShutdownTrigger in startWithOnBatteryActions.
            assertTrue(triggers.stream().anyMatch(t -> t.getObjectId().equals(kOnBattery.getObjectId()) && Integer.valueOf(2).equals(t.getValue())));
            probe.publish(new Event(kOnBattery.getObjectId(), new PowerFailedDescriptor().getDescriptionFormatter()));
            // 500 ms is shorter than the 1 s delays of the notification and the command file, so
            // neither may have run yet.
            Thread.sleep(500);
            assertEquals("", read());
            // Logging has no delay, so the event's description is already the last line of
            // EventLog.txt.
            java.util.List<String> logged = Files.readAllLines(Paths.get("EventLog.txt"));
            assertTrue(logged.get(logged.size() - 1).contains("Input power failed: the UPS is running on battery."), logged.toString());
            // Both delayed actions must show up within waitFor's 15 s.
            assertTrue(OmahaBusProbe.waitFor(() -> read().contains("cmdfile") && read().contains("notifier \"Input power failed")), read());
        }
        finally
        {
            probe.stopHost();
        }
    }

    @Test
    void powerRestoredBeforeTheDelayCancelsThem() throws Exception
    {
        OmahaBusProbe probe = startWithOnBatteryActions();
        try
        {
            probe.publish(new Event(kOnBattery.getObjectId(), new PowerFailedDescriptor().getDescriptionFormatter()));
            // 300 ms is well inside the 1 s delays, so the clearing arrives before any delayed
            // action is due.
            Thread.sleep(300);
            // The same id published with false clears the on-battery state.
            probe.publish(new Event(kOnBattery.getObjectId(), false));
            probe.publish(new Event(UtilityLineStatus.PowerRestored.getObjectId(), new PowerRestoredDescriptor().getDescriptionFormatter()));
            // The 2 s wait, counted after the failure, outlasts the 1 s notification and command
            // delays.
            Thread.sleep(2000);
            assertEquals("", read());   // nor is power restored notified: Omaha's rule wants on battery notified first
        }
        finally
        {
            probe.stopHost();
        }
    }

    /** A fresh run folder; Omaha's defaults, then on battery: log, notify after 1 s, command file after 1 s, shut down after 2 s (which the licence check may refuse). */
    private OmahaBusProbe startWithOnBatteryActions() throws Exception
    {
        // The basedir property if it is set, otherwise the working folder.
        Path run = Paths.get(System.getProperty("basedir", "."), "run", "group1");
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(Paths.get("m11.bak"));
        Files.copy(run.resolve("shutdownerlets.m11"), Paths.get("shutdownerlets.m11"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(Paths.get("bin"));
        for (String command : new String[] {"notifier", "shutdown"})
            Files.copy(run.resolve("bin").resolve(command), Paths.get("bin", command), StandardCopyOption.REPLACE_EXISTING);
        // The script is placed in user_files beside the working folder and is given by its
        // absolute path.
        Path script = Files.createDirectories(Paths.get("..", "user_files").toAbsolutePath().normalize()).resolve("onbattery.sh");
        Files.writeString(script, "#!/bin/sh\necho cmdfile >> \"" + theLog.toAbsolutePath() + "\"\n");
        // The script needs the execute bit. This call throws on file systems without POSIX
        // permissions.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        // The probe answers only the UPS identification, so sets on the service ids go to the real
        // services started beside it.
        OmahaBusProbe.theUpsOnly = true;
        OmahaBusProbe.theValues.put(Identification.ModelName.getObjectId(), "Smart-UPS 1500");
        // Bit 0 of the selector gives the power failed and power restored events.
        OmahaBusProbe.theValues.put(Identification.EventSelector.getObjectId(), "1");

        OmahaBusProbe probe = start();
        // Published before the registrations below, so Omaha's default actions are set first and
        // this test's settings come after them.
        probe.publish(new Event(Communication.CommunicationEstablished.getObjectId()));
        // The default low-battery shutdown delay written to the configuration is 0.
        assertEquals("0", ServiceManager.getInstance().getConfigurationManager().getString("Events", "event_LowBattery_shutdownDelay"));
        IDataSource bus = probe.theBus;
        assertTrue(bus.set(EventLoggingGroup.RegisterEventToLog.getObjectId(), new VariableBinding(kOnBattery.getObjectId(), 0)).wasSuccessful());
        // On battery is notified after 1 s; power restored, below, is notified at once.
        assertTrue(bus.set(RegisterRecipientForNotification.kOid,
            new Recipient(AllRecipients.kOid.toString(), kOnBattery.getObjectId(), 1, 0)).wasSuccessful());
        assertTrue(bus.set(RegisterRecipientForNotification.kOid,
            new Recipient(AllRecipients.kOid.toString(), UtilityLineStatus.PowerRestored.getObjectId(), 0, 0)).wasSuccessful());
        assertTrue(bus.set(CommandExecution.RegisterCommandToExecute.getObjectId(),
            new CommandFile(script.toString(), kOnBattery.getObjectId(), 1, 0)).wasSuccessful());
        assertTrue(bus.set(ShutdownGroup.AddShutdownTrigger.getObjectId(), new VariableBinding(kOnBattery.getObjectId(), 2)).wasSuccessful());
        return probe;
    }

    private OmahaBusProbe start() throws Exception
    {
        // Cleared at every start, so read() sees only the commands of this run.
        Files.deleteIfExists(theLog);
        return OmahaBusProbe.startHost(OmahaComponent.class.getName(), EventLogger.class.getName(), Notifier.class.getName(),
            CommandFileRunner.class.getName(), Shutdowner.class.getName());
    }

    private String read()
    {
        // A missing or unreadable log both read as "", which the checks take as nothing having
        // run.
        try { return Files.exists(theLog) ? Files.readString(theLog) : ""; }
        catch (java.io.IOException e) { return ""; }
    }
}
