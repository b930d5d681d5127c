/*
 * Starts one host with four components named by class in @BeforeAll, then drives it through the
 * probe's data source and its event publishing, checking each effect in files in the working
 * directory: the event log, a script's output and the shutdown command's output. Tests run by
 * @Order and share the host, its configuration and these files, so later tests depend on earlier
 * ones leaving their registrations and sizes restored. The two tests marked Order(2) have no fixed
 * order between them, and each one cleans up its own registrations. Negative checks can only sleep
 * for a fixed time and then look for the absence of an effect, while positive checks poll with
 * HostProbe.waitFor.
 */
package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownCanceled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ExecuteNow;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.eventLoggingGroup.ILogAccessor;
import com.meldevo.m11.ds.services.eventLoggingGroup.LogFileMaximumSize;
import com.meldevo.m11.ds.services.eventLoggingGroup.LoggedEvents;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.UnRegisterEventToLog;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.TotalShutdownDelay;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Shutdown;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The older components, loaded by name as comps.m11 lines: the EventLogger writes the events
 * it is given to its log file, the CommandFileRunner runs the command file registered for an
 * event, the OSshutdownerlet runs the shutdown command on the Shutdown event, and the Shutdowner
 * runs the shutdown sequence (last: it ends in the final shutdown).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OlderComponentsTest
{
    /**
     * The formatter ignores the value and the locale, so each event's logged text is exactly the
     * string it was built with.
     */
    static class Text implements IFormatter
    {
        final String theText;
        Text(String aText) { theText = aText; }
        public String format(Object aValue) { return theText; }
        public String format(Object aValue, Locale aLocale) { return theText; }
    }

    /**
     * Both paths are relative, so they resolve against the working directory in which the
     * components write.
     */
    static final Path kEventLog = Paths.get("EventLog.txt");
    /**
     * The shutdown command configured below is expected to leave its output line in commands.log.
     */
    static final Path kCommands = Paths.get("commands.log");
    static HostProbe theProbe;
    static ConfigurationManager theConfig;

    @BeforeAll
    static void startHost() throws Exception
    {
        // The basedir property falls back to ".", and run/group1 is taken under it.
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run").resolve("group1");
        // shutdownerlets.m11 is copied into the working directory before the host starts.
        Files.copy(run.resolve("shutdownerlets.m11"), Paths.get("shutdownerlets.m11"), StandardCopyOption.REPLACE_EXISTING);
        theConfig = ServiceManager.getInstance().getConfigurationManager();
        // The configuration is set before the host starts; the absolute path keeps the command
        // independent of the directory it runs in.
        theConfig.setProperty("Shutdown", "shutdownCommand", Paths.get("bin", "shutdown").toAbsolutePath().toString());
        // The 1 s delay here and the 90 s duration set in the last test add up to the total delay
        // of 91 checked there.
        theConfig.setProperty("Shutdown", "shutdownDelay", 1);
        theConfig.setProperty("Shutdown", "shutdownCommandDuration", 0);
        // The log is removed so that the first test's full-file match sees only its own lines.
        Files.deleteIfExists(kEventLog);
        theProbe = HostProbe.startHost(
            com.meldevo.m11.components.EventLogger.EventLogger.class.getName(),
            com.meldevo.m11.components.CommandFileRunner.CommandFileRunner.class.getName(),
            com.meldevo.m11.components.OSshutdownerlet.OSshutdownerlet.class.getName(),
            com.meldevo.m11.components.Shutdowner.Shutdowner.class.getName());
    }

    @AfterAll
    static void stopHost() throws Exception
    {
        // The host is stopped first, then the configuration is put back to the run folder's
        // values.
        theProbe.stopHost();
        // the run folder's settings again, for the test classes after this one
        theConfig.setProperty("Shutdown", "shutdownCommand", "");
        theConfig.setProperty("Shutdown", "shutdownDelay", 0);
        theConfig.setProperty("Shutdown", "shutdownCommandDuration", 0);
    }

    @Test
    @Order(1)
    void eventLoggerWritesTheEventsItIsGivenAndStopsWhenTakenOff() throws Exception
    {
        // Only Overload is registered, so the PowerRestored event published next must leave no
        // line.
        assertTrue(theProbe.theDataSource.set(RegisterEventToLog.kOid, new VariableBinding(Overload.kOid, 0)).wasSuccessful());
        theProbe.publish(new Event(PowerRestored.kOid, new Text("Not listed")));
        theProbe.publish(new Event(Overload.kOid, new Text("Overloaded")));
        // The log's contents are passed as the failure message, so a timeout shows what was
        // actually written.
        assertTrue(HostProbe.waitFor(() -> read(kEventLog).contains("Overloaded")), read(kEventLog));
        // The pattern spans the whole file, so it also proves that the unregistered "Not listed"
        // event was never written: one line holding a date, a tab, a time, a tab and the text.
        assertTrue(read(kEventLog).matches("\\d\\d/\\d\\d/\\d{4}\t\\d\\d:\\d\\d:\\d\\d\tOverloaded\\s*"), read(kEventLog));

        // at its maximum size the log keeps its newest lines
        assertTrue(theProbe.theDataSource.set(LogFileMaximumSize.kOid, 3).wasSuccessful());
        // With a maximum of 3 lines, "Overloaded" plus these three events make four, so the oldest
        // line, "Overloaded", has to go.
        for (String text : new String[] {"two", "three", "four"}) theProbe.publish(new Event(Overload.kOid, new Text(text)));
        assertTrue(HostProbe.waitFor(() -> read(kEventLog).contains("four")), read(kEventLog));
        ILogAccessor logged = (ILogAccessor) theProbe.theDataSource.get(LoggedEvents.kOid).getValue();
        assertEquals(3, logged.getSize());
        // Each line's text is whatever follows its last tab.
        assertEquals(List.of("two", "three", "four"), Files.readAllLines(kEventLog).stream().map(l -> l.substring(l.lastIndexOf('\t') + 1)).toList());
        assertEquals(3, theProbe.theDataSource.get(LogFileMaximumSize.kOid).getValue());
        // The maximum is raised again so that the last test's log lines are not trimmed away.
        assertTrue(theProbe.theDataSource.set(LogFileMaximumSize.kOid, 1000).wasSuccessful());

        // This check can only wait a fixed 500 ms and then confirm that nothing new appeared in
        // the log.
        assertTrue(theProbe.theDataSource.set(UnRegisterEventToLog.kOid, new VariableBinding(Overload.kOid, 0)).wasSuccessful());
        theProbe.publish(new Event(Overload.kOid, new Text("Overloaded again")));
        Thread.sleep(500);
        assertFalse(read(kEventLog).contains("again"), read(kEventLog));

        // a logger made on the existing log keeps no handle open on it
        new com.meldevo.m11.components.EventLogger.Logger.TextFileLogger(kEventLog.toString());
        // On Linux, /proc/self/fd lists this process's open descriptors as symbolic links to their
        // files.
        try (var fds = Files.list(Paths.get("/proc/self/fd")))
        {
            // The real path is needed to compare with the link targets, which are absolute,
            // resolved paths.
            Path log = kEventLog.toRealPath();
            assertFalse(fds.anyMatch(fd -> log.equals(target(fd))));
        }
    }

    @Test
    @Order(2)
    void commandFileRunnerRunsTheFileRegisteredForTheEventUnlessTakenOff() throws Exception
    {
        // The script is created in the working directory so the absolute path it receives stays
        // valid.
        Path script = Files.createTempFile(Paths.get("").toAbsolutePath(), "older-cf", ".sh");
        Path out = Paths.get("older-cf.out").toAbsolutePath();
        Files.deleteIfExists(out);
        // Each run of the script appends one "ran" line, so the exact contents checked later count
        // how many runs happened.
        Files.writeString(script, "#!/bin/sh\necho ran >> " + out + "\n");
        script.toFile().setExecutable(true);
        CommandFile file = new CommandFile(script.toString(), PowerFailed.kOid, 1, 0);
        assertTrue(theProbe.theDataSource.set(RegisterCommandToExecute.kOid, file).wasSuccessful());

        // The event goes active, then inactive 300 ms later, and 1.5 s later no run must have
        // happened.
        theProbe.publish(new Event(PowerFailed.kOid, new Text("On battery")));
        Thread.sleep(300);
        theProbe.publish(new Event(PowerFailed.kOid, false));   // cancelled within the delay
        Thread.sleep(1500);
        assertFalse(Files.exists(out));

        theProbe.publish(new Event(PowerFailed.kOid, new Text("On battery")));
        // Exactly one "ran" line is expected, which also shows that the cancelled activation never
        // ran afterwards.
        assertTrue(HostProbe.waitFor(() -> read(out).equals("ran\n")), read(out));

        assertTrue(theProbe.theDataSource.set(UnRegisterCommandToExecute.kOid, file).wasSuccessful());
        // The output is removed so the next absence check starts clean.
        Files.delete(out);
        theProbe.publish(new Event(PowerFailed.kOid, new Text("On battery")));
        Thread.sleep(1500);
        assertFalse(Files.exists(out));
        // a path given to ExecuteNow (the agent's shutdown settings page tests a command file so) runs that file at once
        assertTrue(theProbe.theDataSource.set(ExecuteNow.kOid, script.toString()).wasSuccessful());
        assertTrue(HostProbe.waitFor(() -> read(out).equals("ran\n")), read(out));
        // After ExecuteNow the script's path is not registered for any event and can be removed.
        Files.delete(script);
    }

    @Test
    @Order(2)
    void commandFileRunnerKeepsTheOtherStoredFilesWhenOneIsTakenOff() throws Exception
    {
        CommandFile kept = new CommandFile("kept.sh", PowerRestored.kOid, 1, 0);
        CommandFile gone = new CommandFile("gone.sh", Overload.kOid, 1, 0);
        assertTrue(theProbe.theDataSource.set(RegisterCommandToExecute.kOid, kept).wasSuccessful());
        assertTrue(theProbe.theDataSource.set(RegisterCommandToExecute.kOid, gone).wasSuccessful());
        assertTrue(theProbe.theDataSource.set(UnRegisterCommandToExecute.kOid, gone).wasSuccessful());
        // a restart reads the stored command files back
        com.meldevo.m11.components.CommandFileRunner.CommandFileRunner again = new com.meldevo.m11.components.CommandFileRunner.CommandFileRunner();
        // The new instance reads the storage file m11.cfg, where the running host's runner has
        // kept its registrations.
        again.init(new XmlPermanentStorage("m11.cfg"));
        again.start();
        // The keys are event ids as strings: only the kept file's PowerRestored remains, because
        // the unregistered Overload entry is no longer stored.
        assertEquals(Set.of(PowerRestored.kOid.toString()), ((Hashtable) again.get(ListOfCommandObjects.kOid).getValue()).keySet());
        again.stop();
        // kept is unregistered as well, so no stored command file carries over into later tests.
        assertTrue(theProbe.theDataSource.set(UnRegisterCommandToExecute.kOid, kept).wasSuccessful());
    }

    @Test
    @Order(3)
    void osShutdownerletRunsTheShutdownCommandOnTheShutdownEvent() throws Exception
    {
        // The output file is removed so that the first check only sees runs caused by this test.
        Files.deleteIfExists(kCommands);
        // PowerFailed no longer has a command file, since the test before unregistered it, and it
        // must not start the shutdown command either.
        theProbe.publish(new Event(PowerFailed.kOid, new Text("not for it")));
        Thread.sleep(1500);
        assertFalse(Files.exists(kCommands));
        theProbe.publish(new Event(Shutdown.kOid));
        // With a command duration of 0, the command receives 0; compare 90 s giving 2 in the last
        // test.
        assertTrue(HostProbe.waitFor(() -> read(kCommands).equals("shutdown 0\n")), read(kCommands));
    }

    @Test
    @Order(4)
    void shutdownerRunsTheShutdownSequenceOnItsTriggerAndNotOnARecovery() throws Exception
    {
        // ShutdownStarting and ShutdownCanceled are logged so that their messages can be matched
        // in the event log below; the results of these sets are not checked.
        theProbe.theDataSource.set(RegisterEventToLog.kOid, new VariableBinding(ShutdownStarting.kOid, 0));
        theProbe.theDataSource.set(RegisterEventToLog.kOid, new VariableBinding(ShutdownCanceled.kOid, 0));
        // a recovery event can not be a trigger
        assertFalse(theProbe.theDataSource.set(AddShutdownTrigger.kOid, new VariableBinding(PowerRestored.kOid, 1)).wasSuccessful());
        // a drained battery can
        assertTrue(theProbe.theDataSource.set(AddShutdownTrigger.kOid, new VariableBinding(BatteryDischarged.kOid, 1)).wasSuccessful());
        assertTrue(theProbe.theDataSource.set(AddShutdownTrigger.kOid, new VariableBinding(Overload.kOid, 1)).wasSuccessful());
        Files.deleteIfExists(kCommands);

        // A trigger that goes inactive again within the 1 s shutdown delay must cancel the
        // sequence and log a cancellation.
        theProbe.publish(new Event(Overload.kOid, new Text("Overloaded")));
        Thread.sleep(300);
        theProbe.publish(new Event(Overload.kOid, false));
        // (?s) lets .* cross line breaks, so the cancellation line may sit anywhere in the log.
        assertTrue(HostProbe.waitFor(() -> read(kEventLog).matches("(?s).*\tShutdown of .+ cancelled\\..*")), read(kEventLog));
        Thread.sleep(1500);
        assertFalse(Files.exists(kCommands));

        // the total delay is the longest delay and run time of a shutdownerlet; hibernation, not supported here, falls back to a normal shutdown
        theConfig.setProperty("Shutdown", "shutdownCommandDuration", 90);
        // 91 comes from the shutdownDelay of 1 set at startup plus the 90 just set.
        assertEquals(91, theProbe.theDataSource.get(TotalShutdownDelay.kOid).getValue());
        // Type 1 is accepted, but reading it back gives 0.
        assertTrue(theProbe.theDataSource.set(OSShutdownType.kOid, 1).wasSuccessful());
        assertEquals(0, theProbe.theDataSource.get(OSShutdownType.kOid).getValue());
        // 2 is refused by an exception rather than by an unsuccessful result.
        assertThrows(InvalidValueException.class, () -> theProbe.theDataSource.set(OSShutdownType.kOid, 2));

        // This time the trigger stays active, so the sequence runs to the end and ends in the
        // final shutdown; that is why this test comes last.
        theProbe.publish(new Event(Overload.kOid, new Text("Overloaded")));
        assertTrue(HostProbe.waitFor(() -> read(kEventLog).matches("(?s).*\tShutdown of .+ is starting\\..*")), read(kEventLog));
        // 90 s comes out as 2, not 1.
        assertTrue(HostProbe.waitFor(() -> read(kCommands).equals("shutdown 2\n")), read(kCommands));   // 90 s as whole minutes
    }

    /**
     * Any failure, including a file that does not exist yet, reads as "", so waitFor can poll
     * files before they are created.
     */
    static String read(Path aFile)
    {
        try { return Files.readString(aFile); } catch (Exception e) { return ""; }
    }

    static Path target(Path aLink)
    {
        // If reading the link fails, the link itself is returned, and it can never equal the log's
        // real path.
        try { return Files.readSymbolicLink(aLink); } catch (Exception e) { return aLink; }
    }
}
