package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.PowerSource.PowerSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery;
import com.meldevo.m11.ds.powersource.control.TurnOff;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.PerformSelfTest;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import serialupsstandin.SerialUpsStandIn;

/**
 * The serial power source started by the agent host from run-picard's m11.cfg, its port the serial
 * UPS stand-in's line (run-picard/serial/ups-state.properties): it finds the UPS, identifies it,
 * reads its status, turns a change on the UPS into the matching event on the host's bus, and hands
 * a self-test, a setting (only an allowed value) and a turn-off on to the UPS; the UPS leaving the
 * line and coming back gives communication lost and established.
 */
class SerialPowerSourceTest
{
    /** Records the events the host's event bus hands it. */
    public static class BusListener implements IM11Component, IEventConsumer
    {
        /**
         * The host creates this class from its name in comps.m11, so it must be public static. The
         * test reaches its instance's events through this static list, which the bus thread writes
         * while the test reads it.
         */
        static final List<Event> theEvents = new CopyOnWriteArrayList<Event>();

        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("BusListener"); }
        public String getComponentName() { return "Bus listener"; }
        public void init(IPermanentStorage aStorage) {}
        public void start() {}
        public void stop() {}
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            // Any interface other than the component and the event consumer throws
            // InvalidObjectIdException.
            if (anOid.equals(M11Component.kOid) || anOid.equals(EventConsumer.kOid)) return this;
            throw new InvalidObjectIdException();
        }
        public Enumeration<ObjectId> getConsumedEvents()
        {
            Vector<ObjectId> events = new Vector<ObjectId>();
            // The only events the listener consumes; seen() is used only with these.
            for (ObjectId e : new ObjectId[] {PowerFailed.kOid, LowBattery.kOid, PowerRestored.kOid, CommunicationLost.kOid, CommunicationEstablished.kOid})
                events.add(e);
            return events.elements();
        }
        public void registerEventProducer(IEventProducer aProducer) {}
        public void unRegisterEventProducer(IEventProducer aProducer) {}
        public void update(Event anEvent) { theEvents.add(anEvent); }
    }

    @Test
    void identifiesTheUpsOnTheSerialLineAndReportsItsChangesOnTheBus() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Files.createDirectories(Paths.get("serial"));
        // m11.cfg, copied from run-picard, names this line as the power source's port.
        SerialUpsStandIn ups = SerialUpsStandIn.open(SerialUpsStandIn.load(run.resolve("serial/ups-state.properties").toFile()), Paths.get("serial/ttyUPS"));
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Paths.get("comps.m11"), BusListener.class.getName() + "\n" + PowerSource.class.getName() + "\n" + HostProbe.class.getName() + "\n");
        System.setProperty("picard.main.thread", "blocking");
        HostProbe.theInstance = null;
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null));
        HostProbe probe = HostProbe.theInstance;
        try
        {
            assertEquals("UPS 1500", value(probe, ModelName.kOid), "the UPS is never identified");
            assertEquals("QS0912345678", value(probe, SerialNumber.kOid));
            assertEquals("154.3.I", value(probe, DecimalFirmwareRevision.kOid));
            // the data logger's formatted get: no formatter, the value is its own text
            assertNull(probe.theDataSource.get(ModelName.kOid, 3).getValue());
            assertEquals(100.0f, ((Number) value(probe, BatteryCapacity.kOid)).floatValue(), 0.01f);
            assertEquals(45, ((Number) value(probe, RuntimeRemaining.kOid)).intValue());
            assertEquals(25.0f, ((Number) value(probe, OutputLineLoad.kOid)).floatValue(), 0.01f);
            assertEquals(120.0f, ((Number) value(probe, InputLineVoltage.kOid)).floatValue(), 0.01f);
            assertTrue(seen(CommunicationEstablished.kOid));

            // commands: a self-test on line, an allowed shutdown delay (stepped to on the UPS), a
            // value the UPS does not allow (refused, nothing sent), a turn-off
            assertTrue(probe.theDataSource.set(PerformSelfTest.kOid, Boolean.TRUE).wasSuccessful());
            assertTrue(ups.getCommands().contains("W OK"));
            assertTrue(probe.theDataSource.set(ShutdownDelay.kOid, "180").wasSuccessful());
            assertEquals("180", ups.get("p"));
            // A refused value must send nothing, so the count of commands must not change.
            int commands = ups.getCommands().size();
            assertFalse(probe.theDataSource.set(ShutdownDelay.kOid, "999").wasSuccessful());
            assertEquals("180", ups.get("p"));
            assertEquals(commands, ups.getCommands().size());
            assertTrue(probe.theDataSource.set(TurnOff.kOid, Boolean.TRUE).wasSuccessful());
            assertTrue(ups.getCommands().contains("K turned off"));

            // the utility fails, the battery runs low, the utility comes back
            ups.put("Q", "10");
            assertTrue(waitLong(() -> seen(PowerFailed.kOid)), "power failed on the bus");
            Event failed = BusListener.theEvents.stream().filter(e -> e.getObjectId().equals(PowerFailed.kOid)).findFirst().get();
            assertEquals("Power failed", failed.getFormatter().format(failed));
            // on battery the UPS refuses a self-test, and takes the shutdown that ends with the utility
            assertFalse(probe.theDataSource.set(PerformSelfTest.kOid, Boolean.TRUE).wasSuccessful());
            assertTrue(probe.theDataSource.set(ShutdownUPSOnBattery.kOid, Boolean.TRUE).wasSuccessful());
            assertTrue(ups.getCommands().contains("S OK"));
            ups.put("Q", "50");
            assertTrue(waitLong(() -> seen(LowBattery.kOid)), "low battery on the bus");
            ups.put("Q", "08");
            assertTrue(waitLong(() -> seen(PowerRestored.kOid)), "power restored on the bus");

            // the UPS leaves the line: communication lost; it comes back: established again
            BusListener.theEvents.clear();
            ups.put("present", "false");
            assertTrue(waitLong(() -> seen(CommunicationLost.kOid)), "communication lost on the bus");
            ups.put("present", "true");
            assertTrue(waitLong(() -> seen(CommunicationEstablished.kOid)), "communication back on the bus");
        }
        finally
        {
            probe.stopHost();
        }
    }

    /** The serial line is slow (2400 baud and its timeouts): up to a minute. */
    private static boolean waitLong(java.util.function.BooleanSupplier aCondition) throws InterruptedException
    {
        // The loop has no body: it repeats HostProbe.waitFor up to four times. The result is a
        // fresh check of the condition, not the last wait's outcome.
        for (int i = 0; i < 4 && !HostProbe.waitFor(aCondition); i++);
        return aCondition.getAsBoolean();
    }

    private static Object value(HostProbe probe, ObjectId oid) throws InterruptedException
    {
        // The value can still be null after the wait; the caller's assertEquals then fails with
        // its message.
        waitLong(() -> get(probe, oid) != null);
        return get(probe, oid);
    }

    private static boolean seen(ObjectId anEvent)
    {
        // Only active events count; a withdrawn event with the same id does not.
        return BusListener.theEvents.stream().anyMatch(e -> e.isActive() && e.getObjectId().equals(anEvent));
    }

    private static Object get(HostProbe probe, ObjectId oid)
    {
        try
        {
            GetResult r = probe.theDataSource.get(oid);
            // An error result reads as null, like an exception, so waits keep polling.
            return r.hasError() ? null : r.getValue();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
