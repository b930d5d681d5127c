package com.meldevo.m11.components.SimpleBroadcaster;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.EventText;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/** Broadcast on events: the broadcaster, started by the host, runs the notifier command of the run folder's bin with the event's message. */
class SimpleBroadcasterTest
{
    @Test
    void broadcastsARegisteredEventToAllAndToEachAddress() throws Exception
    {
        HostProbe probe = HostProbe.startHost(SimpleBroadcaster.class.getName());
        // Written by the notifier command, one line per run.
        Path log = Paths.get("commands.log");
        try
        {
            assertTrue(probe.theDataSource.set(RegisterBroadcastAddress.kOid, "alice").wasSuccessful());
            // kBoth gives one ALL broadcast plus one SPECIFIC broadcast for each registered
            // address.
            assertTrue(probe.theDataSource.set(RegisterBroadcastEvent.kOid,
                new BroadcastEvent(UtilityLineStatus.PowerFailed.getObjectId(), 0, BroadcastType.kBoth)).wasSuccessful());
            // an event nobody registered runs nothing
            probe.publish(new Event(UtilityLineStatus.PowerRestored.getObjectId(), new EventText("Utility power failed")));
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new EventText("Utility power failed")));
            assertTrue(HostProbe.waitFor(() -> {
                // A read that fails while the file is being written counts as not yet.
                try { return Files.exists(log) && Files.readAllLines(log).size() >= 2; } catch (Exception e) { return false; } }));
            // Leaves time for an unwanted third line before the exact check.
            Thread.sleep(300);
            // two commands, started one after the other without waiting: their lines may come in either order
            assertEquals("[notifier Utility power failed UPS Power Management Host ALL, "
                + "notifier Utility power failed UPS Power Management Host SPECIFIC alice]", Files.readAllLines(log).stream().sorted().toList().toString());
        }
        finally
        {
            probe.stopHost();
        }
    }

    @Test
    void aDisabledBroadcasterSendsNoEventButStillItsTestMessage() throws Exception
    {
        HostProbe probe = HostProbe.startHost(SimpleBroadcaster.class.getName());
        Path log = Paths.get("commands.log");
        try
        {
            assertTrue(probe.theDataSource.set(RegisterBroadcastEvent.kOid,
                new BroadcastEvent(UtilityLineStatus.PowerFailed.getObjectId(), 0, BroadcastType.kAll)).wasSuccessful());
            // Disabled after registering, so the event that follows is the only thing that could
            // run.
            probe.theDataSource.set(EnableBroadcaster.kOid, Boolean.FALSE);
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new EventText("Utility power failed")));
            // the test message goes to the address given with the type, with the bundle's text
            probe.theDataSource.set(TestBroadcaster.kOid, "1:bob");
            assertTrue(HostProbe.waitFor(() -> Files.exists(log)));
            Thread.sleep(500);
            // A single line: the disabled broadcaster ran nothing for the event. trim() drops the
            // final newline.
            assertEquals("notifier This is a test message from the UPS agent's broadcaster UPS Power Management Host SPECIFIC bob",
                Files.readString(log).trim());
        }
        finally
        {
            probe.stopHost();
        }
    }
}
