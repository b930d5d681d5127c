package com.meldevo.m11.components.eventlogger;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.HostProbe;

import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/**
 * The event log as the host joins it: an event on the bus is written to EventLog.txt with its time
 * and text, read back and cleared on the data bus; an event taken off the list is not logged; the
 * size setting is held to its range.
 */
class EventLoggerTest
{
    static class Text implements IFormatter
    {
        final String theText;
        Text(String aText) { theText = aText; }
        public String format(Object aValue) { return theText; }
        public String format(Object aValue, Locale aLocale) { return theText; }
    }

    @Test
    void eventsAreLoggedReadBackClearedAndTheSizeHeldToItsRange() throws Exception
    {
        Path file = Paths.get("EventLog.txt");
        Files.deleteIfExists(file);
        HostProbe probe = HostProbe.startHost(EventLogger.class.getName());
        try
        {
            // PowerRestored is removed from the list before anything is published, so only
            // PowerFailed may be written.
            assertTrue(probe.theDataSource.set(EventLoggingGroup.UnRegisterEventToLog.getObjectId(),
                new VariableBinding(UtilityLineStatus.PowerRestored.getObjectId(), 0)).wasSuccessful());
            probe.publish(new Event(UtilityLineStatus.PowerRestored.getObjectId(), new Text("Power restored")));
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new Text("On battery")));
            assertTrue(HostProbe.waitFor(() -> Files.exists(file)));
            // The file appears on the first write; the pause gives a second event time to be
            // written, if it were, before the lines are counted.
            Thread.sleep(500);
            List<String> lines = Files.readAllLines(file);
            assertEquals(1, lines.size(), lines.toString());
            // Each line holds date, time, event text and event oid, separated by tabs.
            assertTrue(lines.get(0).matches("\\d\\d/\\d\\d/\\d{4}\t\\d\\d:\\d\\d:\\d\\d\tOn battery\t" + UtilityLineStatus.PowerFailed.getObjectId()), lines.get(0));
            ILogAccessor logged = (ILogAccessor) probe.theDataSource.get(EventLoggingGroup.LoggedEvents.getObjectId()).getValue();
            assertEquals(lines, logged.getAll());

            // The value is the string "1" rather than a number.
            assertTrue(probe.theDataSource.set(EventLoggingGroup.EraseLogFile.getObjectId(), "1").wasSuccessful());   // as the event log page asks
            assertFalse(Files.exists(file));
            assertEquals(0, ((ILogAccessor) probe.theDataSource.get(EventLoggingGroup.LoggedEvents.getObjectId()).getValue()).getSize());

            // 200 lies below the allowed range and is held at 500 rather than refused.
            assertTrue(probe.theDataSource.set(EventLoggingGroup.LogFileMaximumSize.getObjectId(), 200).wasSuccessful());
            assertEquals(500, probe.theDataSource.get(EventLoggingGroup.LogFileMaximumSize.getObjectId()).getValue());
        }
        finally
        {
            // The event and the size are restored so the changed settings do not carry over to
            // later tests.
            probe.theDataSource.set(EventLoggingGroup.RegisterEventToLog.getObjectId(),
                new VariableBinding(UtilityLineStatus.PowerRestored.getObjectId(), 0));
            probe.theDataSource.set(EventLoggingGroup.LogFileMaximumSize.getObjectId(), 1000);
            probe.stopHost();
        }
    }
}
