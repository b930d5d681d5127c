package com.meldevo.m11.components.runtimeverifier;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.BusValues;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.eventlogger.EventLogger;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Configuration;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.services.RuntimeVerificationGroup;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.pcns.ServiceManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** Runtime remaining below the configured threshold, on battery, raises its event (read back from the event log). */
class RunTimeVerifierTest
{
    @Test
    void runtimeBelowThresholdOnBatteryRaisesItsEvent() throws Exception
    {
        Path eventLog = Paths.get("EventLog.txt");
        // The old log is removed so only events raised by this run are found.
        Files.deleteIfExists(eventLog);
        // The threshold is in seconds while the runtime values below are in minutes: 20 minutes is
        // 1200 s, above 600.
        ServiceManager.getInstance().getConfigurationManager().setProperty("Shutdown", "runtimeRemainingThreshold", 600);
        BusValues.theValues.put(Battery.RuntimeRemaining.getObjectId(), 20);   // minutes
        BusValues.theValues.put(Configuration.LowBatteryRuntime.getObjectId(), 10);
        BusValues.theValues.put(OperatingStatus.PowerSourceShutdownDelay.getObjectId(), 10);
        // No shutdown triggers are configured.
        BusValues.theValues.put(ShutdownGroup.ShutdownTriggers.getObjectId(), new Vector<>());
        HostProbe probe = HostProbe.startHost(EventLogger.class.getName(), RunTimeVerifier.class.getName(), BusValues.class.getName());
        try
        {
            // The frequency is set before the events are published, so it applies from the first
            // check after the power fails.
            assertTrue(probe.theDataSource.set(RuntimeVerificationGroup.VerificationFrequency.getObjectId(), 1).wasSuccessful());
            probe.publish(new Event(Communication.CommunicationEstablished.getObjectId()));
            // Communication is established first, then power fails, which puts the UPS on battery.
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), true));
            Thread.sleep(2500);   // 20 minutes left, above 600 s: nothing raised
            assertFalse(read(eventLog).contains("below the configured threshold"), read(eventLog));

            // 5 minutes is 300 s, below the 600 s threshold.
            BusValues.theValues.put(Battery.RuntimeRemaining.getObjectId(), 5);
            assertTrue(HostProbe.waitFor(() -> read(eventLog).contains("below the configured threshold")), read(eventLog));
        }
        finally
        {
            probe.stopHost();
        }
    }

    private static String read(Path aFile)
    {
        // A missing log reads as empty, so waitFor keeps polling until the file appears.
        try { return Files.readString(aFile); } catch (Exception e) { return ""; }
    }
}
