package com.meldevo.m11.components.omaha;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.omaha.flexeventdescriptors.PowerFailedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.PowerRestoredDescriptor;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.services.RuntimeVerificationGroup;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AddRule;
import com.meldevo.m11.ds.services.omaha.IFlexEventActionDescriptor;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.IFlexEventGroupDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The Omaha component listed in comps.m11 starts with the host, serves the event model on the data
 * bus, applies the default actions once when the UPS is first heard from, and keeps that state in
 * m11.cfg across a restart.
 */
class OmahaComponentHostTest
{
    @Test
    void omahaServesEventModelAndAppliesDefaultsOnceAcrossRestart() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run/group1");
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(Paths.get("m11.bak"));
        OmahaBusProbe.theValues.put(Identification.ModelName.getObjectId(), "Smart-UPS 1500");
        OmahaBusProbe.theValues.put(Identification.EventSelector.getObjectId(), "1");   // bit 0: power failed/restored
        // Answered, though no check below reads it back.
        OmahaBusProbe.theValues.put(Identification.FirmwareRevision.getObjectId(), "601.3.I");

        // first run
        OmahaBusProbe probe = OmahaBusProbe.startHost(OmahaComponent.class.getName());
        // This component reports 4.3.0, the older one 4.3.1.
        assertEquals("4.3.0", probe.theBus.get(Omaha.ProductVersion.getObjectId()).getValue());
        Vector<IFlexEventGroupDescriptor> groups = (Vector) probe.theBus.get(Omaha.FlexEventGroupList.getObjectId()).getValue();
        // Ten groups, with "Input power" fourth.
        assertEquals(10, groups.size());
        assertEquals("Input power", groups.get(3).getNameFormatter().format(null));
        Vector<IFlexEventActionDescriptor> actions = (Vector) probe.theBus.get(Omaha.FlexEventActionList.getObjectId()).getValue();
        assertEquals("Shut down", actions.get(0).getNameFormatter().format(null));
        // The event list is read-only: a set with a Vector throws InvalidValueException.
        assertThrows(InvalidValueException.class, () -> probe.theBus.set(Omaha.FlexEventList.getObjectId(), new Vector()));

        // all components started: CommunicationEstablished is registered with the event log
        assertTrue(OmahaBusProbe.waitFor(() -> probe.setsOn(EventLoggingGroup.RegisterEventToLog.getObjectId()).size() == 1));
        VariableBinding logged = (VariableBinding) probe.setsOn(EventLoggingGroup.RegisterEventToLog.getObjectId()).get(0);
        assertEquals(Communication.CommunicationEstablished.getObjectId().toString(), logged.getObjectId().toString());

        // the UPS is heard from: the default actions are set, and the event list follows its selector
        probe.publish(new Event(Communication.CommunicationEstablished.getObjectId()));
        Vector<Object> triggers = probe.setsOn(ShutdownGroup.AddShutdownTrigger.getObjectId());
        // Six triggers are set; only the first three are checked.
        assertEquals(6, triggers.size());
        assertTrigger(triggers.get(0), ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(), 0);
        assertTrigger(triggers.get(1), Battery.LowBattery.getObjectId(), 0);
        assertTrigger(triggers.get(2), MultipleEvent.MultipleCriticalEvent.getObjectId(), 10);
        // Here the frequency is 30; the older component sets 300.
        assertEquals(Integer.valueOf(30), probe.setsOn(RuntimeVerificationGroup.VerificationFrequency.getObjectId()).get(0));
        assertEquals(16, probe.setsOn(AddRule.kOid).size());   // 8 application and 8 environment rules
        Vector<IFlexEventDescriptor> events = (Vector) probe.theBus.get(Omaha.FlexEventList.getObjectId()).getValue();
        // Two events, the pair selected by bit 0 of the selector "1".
        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof PowerFailedDescriptor);
        assertTrue(events.get(1) instanceof PowerRestoredDescriptor);
        probe.stopHost();

        // restart on the same m11.cfg: nothing is applied again
        OmahaBusProbe again = OmahaBusProbe.startHost(OmahaComponent.class.getName());
        // Each host start creates a new probe.
        assertNotSame(probe, again);
        again.publish(new Event(Communication.CommunicationEstablished.getObjectId()));
        Thread.sleep(300);
        // Nothing at all is set after the restart, not even the event log registration.
        assertTrue(again.theSets.isEmpty());

        // a reset through the data bus restores the default actions
        assertTrue(again.theBus.set(Omaha.ResetApplicationToDefaults.getObjectId(), null).wasSuccessful());
        // The reset sets all six triggers again.
        assertEquals(6, again.setsOn(ShutdownGroup.AddShutdownTrigger.getObjectId()).size());
        again.stopHost();
    }

    /**
     * Event ids are compared by their string forms.
     */
    private static void assertTrigger(Object aBinding, com.meldevo.m11.arch.ObjectId anEvent, int aDelay)
    {
        assertEquals(anEvent.toString(), ((VariableBinding) aBinding).getObjectId().toString());
        assertEquals(Integer.valueOf(aDelay), ((VariableBinding) aBinding).getValue());
    }

}
