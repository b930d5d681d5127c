package com.meldevo.m11.components.Notifier;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RegisterRecipientForNotification;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/** Notify users: the Notifier, started by the host, runs the broadcast command with the event's message. */
class NotifierTest
{
    static class Message implements IFormatter
    {
        /**
         * Without a locale the default one is used; the text is the same either way.
         */
        public String format(Object aValue) { return format(aValue, Locale.getDefault()); }
        public String format(Object aValue, Locale aLocale) { return "Utility power failed"; }
    }

    @Test
    void notifyUsersRunsTheBroadcastCommandWithTheEventMessage() throws Exception
    {
        HostProbe probe = HostProbe.startHost(Notifier.class.getName());
        Path log = Paths.get("commands.log");
        try
        {
            // All recipients are registered for PowerFailed only.
            assertTrue(probe.theDataSource.set(RegisterRecipientForNotification.kOid,
                new Recipient(AllRecipients.kOid.toString(), UtilityLineStatus.PowerFailed.getObjectId(), 0, 0)).wasSuccessful());
            // an event no recipient waits for runs nothing
            probe.publish(new Event(UtilityLineStatus.PowerRestored.getObjectId(), new Message()));
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new Message()));
            // startHost deleted commands.log, so its existence means the notifier command ran.
            assertTrue(HostProbe.waitFor(() -> Files.exists(log)));
            // This gives a wrongly run PowerRestored command time to reach the log too before it
            // is read.
            Thread.sleep(500);
            // A single line: the PowerRestored event published first ran nothing.
            assertEquals("notifier \"Utility power failed\" \"UPS Power Management Host\" \"ALL\"",
                Files.readString(log).trim());
        }
        finally
        {
            probe.stopHost();
        }
    }
}
