package com.meldevo.m11.components.omaha;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.MultipleCriticalEvent;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.PowerOff;
import com.meldevo.m11.ds.events.flexEvents.shutdown.PowerSourceTurnOffInitiated;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.ProductVersion;
import com.meldevo.m11.ds.services.omaha.ResetApplicationToDefaults;
import com.meldevo.m11.ds.services.runtimeVerificationGroup.VerificationFrequency;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The older Omaha component (package Omaha), listed in comps.m11 by its name, starts with the
 * host, serves its product version and the Flex events of the UPS model it hears from on the data
 * bus, sets its default actions once when the UPS is first heard from, keeps that in m11.cfg across
 * a restart, and sets them again on a reset.
 */
class OlderOmahaComponentHostTest
{
    /**
     * The older component is named only by its class name string, the form in which comps.m11
     * lists it.
     */
    private static final String kOlderOmaha = "com.meldevo.m11.components.Omaha.OmahaComponent";

    @Test
    void olderOmahaSetsItsDefaultsOnceAcrossRestartAndAgainOnReset() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run").resolve("group1");
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(Paths.get("m11.bak"));
        // Only the model name is answered; there is no event selector or firmware revision.
        OmahaBusProbe.theValues.put(ModelName.kOid, "Smart-UPS 1500");

        OmahaBusProbe probe = OmahaBusProbe.startHost(kOlderOmaha);
        // The older component reports 4.3.1, the newer one 4.3.0.
        assertEquals("4.3.1", probe.theBus.get(ProductVersion.kOid).getValue());
        // all components started: CommunicationEstablished is registered with the event log
        assertTrue(OmahaBusProbe.waitFor(() -> probe.setsOn(RegisterEventToLog.kOid).size() == 1));
        assertEquals(CommunicationEstablished.kOid, ((VariableBinding) probe.setsOn(RegisterEventToLog.kOid).get(0)).getObjectId());

        // the UPS is heard from: the shutdown triggers and the run-time check are set
        probe.publish(new Event(CommunicationEstablished.kOid));
        // The older defaults: four triggers with delays 0, 0, 10 and 0, and a verification
        // frequency of 300.
        assertDefaults(probe);
        assertEvents(probe, "SmartBoostEnabled", "BypassEnabled");
        probe.stopHost();

        // restart on the same m11.cfg: nothing is set again, and the event list follows the model now heard
        OmahaBusProbe.theValues.put(ModelName.kOid, "Symmetra LX");
        OmahaBusProbe again = OmahaBusProbe.startHost(kOlderOmaha);
        again.publish(new Event(CommunicationEstablished.kOid));
        // Gives the component time to set anything. An empty list means not even the event log
        // registration was repeated.
        Thread.sleep(300);
        assertTrue(again.theSets.isEmpty());
        assertEvents(again, "BypassEnabled", "SmartBoostEnabled");

        // a reset through the data bus sets them again
        assertTrue(again.theBus.set(ResetApplicationToDefaults.kOid, null).wasSuccessful());
        assertDefaults(again);
        again.stopHost();
    }

    @Test
    void aRefusedEventLogRegistrationIsTriedAgainAtTheNextStart() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run").resolve("group1");
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(Paths.get("m11.bak"));
        // The probe still records the refused set, so it counts once below.
        OmahaBusProbe.theRefused.add(RegisterEventToLog.kOid);
        OmahaBusProbe probe = OmahaBusProbe.startHost(kOlderOmaha);
        assertTrue(OmahaBusProbe.waitFor(() -> probe.setsOn(RegisterEventToLog.kOid).size() == 1));
        probe.stopHost();

        OmahaBusProbe.theRefused.clear();
        OmahaBusProbe again = OmahaBusProbe.startHost(kOlderOmaha);
        // Because the registration was refused, it is made again at the next start. After an
        // accepted registration a restart sets nothing.
        assertTrue(OmahaBusProbe.waitFor(() -> again.setsOn(RegisterEventToLog.kOid).size() == 1), "registered again");
        again.stopHost();
    }

    /** The Flex event list on the bus holds the first event and not the second. */
    private static void assertEvents(OmahaBusProbe aProbe, String anEvent, String aMissing) throws Exception
    {
        Hashtable events = (Hashtable) aProbe.theBus.get(FlexEventList.kOid).getValue();
        assertTrue(events.containsKey(anEvent), events.keySet().toString());
        assertFalse(events.containsKey(aMissing));
    }

    private static void assertDefaults(OmahaBusProbe aProbe)
    {
        // The triggers must arrive in this order, because they are compared index by index.
        Vector<Object> triggers = aProbe.setsOn(AddShutdownTrigger.kOid);
        ObjectId[] events = {PowerSourceTurnOffInitiated.kOid, LowBattery.kOid, MultipleCriticalEvent.kOid, PowerOff.kOid};
        int[] delays = {0, 0, 10, 0};
        assertEquals(events.length, triggers.size());
        for (int i = 0; i < events.length; i++)
        {
            assertEquals(events[i], ((VariableBinding) triggers.get(i)).getObjectId());
            assertEquals(Integer.valueOf(delays[i]), ((VariableBinding) triggers.get(i)).getValue());
        }
        // Only the first value set is checked.
        assertEquals(Integer.valueOf(300), aProbe.setsOn(VerificationFrequency.kOid).get(0));
    }
}
