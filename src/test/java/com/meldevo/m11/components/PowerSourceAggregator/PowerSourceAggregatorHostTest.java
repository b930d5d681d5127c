package com.meldevo.m11.components.PowerSourceAggregator;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.application.Application;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.BusValues;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.powersource.communication.tcpip.EventReceiverPort;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The older power source aggregator, listed in comps.m11, starts with the host on two UPSs of
 * the power source its psaggregator.m11 names, and turns their events into the group's events on
 * the host's event bus by its n+1 rules (MultiSmartUps install), gives the group's event port on the
 * data bus, and repeats what arrives there to the UPSs' own ports.
 */
public class PowerSourceAggregatorHostTest
{
    /** A UPS of the group, the power source psaggregator.m11 names (an IComponent, as the aggregator copies it): it raises events and answers its own event port. */
    public static class Ups extends BusValues implements IComponent, IEventProducer
    {
        /**
         * Every Ups the aggregator creates adds itself here; the test drives them by creation
         * order.
         */
        static final Vector<Ups> theUpses = new Vector<>();
        /**
         * Opened in startHostWithTwoUps before the host starts, one per UPS; a third instance
         * would index past the end.
         */
        static final DatagramSocket[] thePorts = new DatagramSocket[2];
        final Vector<IEventConsumer> theConsumers = new Vector<>();
        /**
         * Field initializers run before the constructor body adds this instance, so
         * theUpses.size() is this instance's own index: the first Ups takes thePorts[0].
         */
        final int thePort = thePorts[theUpses.size()].getLocalPort();

        public Ups() { theUpses.add(this); }
        public Object getInstanceOf(ObjectId anOid) throws InvalidObjectIdException { return getInterface(anOid); }
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            // The Ups is its own event producer; every other interface comes from BusValues.
            return anOid.equals(EventProducer.kOid) ? this : super.getInterface(anOid);
        }
        public GetResult get(ObjectId anOid) throws InvalidObjectIdException
        {
            // Only the event port is answered here, with this UPS's own socket; the aggregator
            // repeats group datagrams to these ports.
            if (!anOid.equals(EventReceiverPort.kOid)) return super.get(anOid);
            GetResult result = new GetResult();
            result.setValue(thePort);
            return result;
        }
        public void registerEventConsumer(IEventConsumer aConsumer) { theConsumers.add(aConsumer); }
        public void unRegisterEventConsumer(IEventConsumer aConsumer) { theConsumers.remove(aConsumer); }
        void raise(ObjectId anEvent, boolean anActive)
        {
            // Events are delivered synchronously on the caller's thread, a fresh Event for each
            // consumer.
            for (IEventConsumer consumer : theConsumers) consumer.update(new Event(anEvent, anActive));
        }
    }

    /** Listed in comps.m11 after the aggregator: records the group events that reach the host's event bus, and reaches its data bus. */
    public static class Listener implements IM11Component, IEventConsumer, IDataConsumer
    {
        static final Vector<Event> theEvents = new Vector<>();
        /**
         * Counted down in start, which the host calls only after the components listed earlier.
         */
        static final CountDownLatch theStarted = new CountDownLatch(1);
        /**
         * Volatile: the host thread sets it and the test thread reads it.
         */
        static volatile IDataSource theBus;

        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("Listener"); }
        public String getComponentName() { return "Listener"; }
        public void init(IPermanentStorage aStorage) {}
        public void start() { theStarted.countDown(); }
        public void stop() {}
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            if (anOid.equals(M11Component.kOid) || anOid.equals(EventConsumer.kOid) || anOid.equals(DataConsumer.kOid)) return this;
            throw new InvalidObjectIdException();
        }
        public void setDataSource(IDataSource aBus) { theBus = aBus; }
        public Enumeration getConsumedEvents()
        {
            Vector<ObjectId> events = new Vector<>();
            events.add(PowerFailed.kOid);
            events.add(PowerRestored.kOid);
            events.add(SinglePowerFailed.kOid);
            events.add(LowBattery.kOid);
            return events.elements();
        }
        public void registerEventProducer(IEventProducer aProducer) {}
        public void unRegisterEventProducer(IEventProducer aProducer) {}
        public void update(Event anEvent) { theEvents.add(anEvent); }
    }

    private static int theGroupPort;

    @BeforeAll
    static void startHostWithTwoUps() throws Exception
    {
        for (int i = 0; i < Ups.thePorts.length; i++)
        {
            Ups.thePorts[i] = new DatagramSocket(0);
            // A receive in the port test fails after 5 s instead of hanging.
            Ups.thePorts[i].setSoTimeout(5000);
        }
        try (DatagramSocket free = new DatagramSocket(0)) { theGroupPort = free.getLocalPort(); }
        // Both UPSs answer the address from BusValues, so both give loopback; the single-failure
        // text names its host name.
        BusValues.theValues.put(TCPIPCommunication.IpAddress.getObjectId(), InetAddress.getLoopbackAddress());   // the address each UPS gives, as the power source serves it
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run").resolve("group1");
        String settings = "<PowerSourceAggregator>\n"
            + "  <Integer><Name>AggregateEventPort</Name><Value>" + theGroupPort + "</Value></Integer>\n"
            + "  <Integer><Name>NumberOfPowerSourceInstances</Name><Value>2</Value></Integer>\n"
            + "</PowerSourceAggregator>\n"
            + "<Omaha>\n  <String><Name>InstallType</Name><Value>MultiSmartUps</Value></String>\n</Omaha>\n</M11Cfg>";
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>", settings));
        Files.deleteIfExists(Paths.get("m11.bak"));
        // The aggregator instantiates the class named here for each of its power source instances.
        Files.writeString(Paths.get("psaggregator.m11"), Ups.class.getName() + "\n");
        Files.writeString(Paths.get("comps.m11"), PowerSourceAggregator.class.getName() + "\n" + Listener.class.getName() + "\n");
        Thread host = new Thread(() -> Application.main(new String[] {"xml"}), "host");
        host.setDaemon(true);
        host.start();
        assertTrue(Listener.theStarted.await(20, TimeUnit.SECONDS), "host did not start");
        // Confirms the aggregator made exactly the two instances the ports were opened for.
        assertEquals(2, Ups.theUpses.size());
    }

    @Test
    void oneUpsOnBatteryIsASinglePowerFailureTwoAreAPowerFailure() throws Exception
    {
        // With two UPSs, one on battery is only a single failure, two are a power failure, and one
        // recovering gives power restored and clears the failure. Events are never cleared between
        // tests, so checks look only at the last event on each id.
        Ups.theUpses.get(0).raise(PowerFailed.kOid, true);
        assertTrue(waitFor(() -> last(SinglePowerFailed.kOid, true)), Listener.theEvents.toString());
        assertFalse(last(PowerFailed.kOid, true), "one UPS on battery: the group still has power");
        assertEquals("UPS " + InetAddress.getLoopbackAddress().getHostName() + " on battery.", text(SinglePowerFailed.kOid));

        Ups.theUpses.get(1).raise(PowerFailed.kOid, true);
        assertTrue(waitFor(() -> last(PowerFailed.kOid, true)));
        assertEquals("UPS on battery: input power failed.", text(PowerFailed.kOid));

        Ups.theUpses.get(1).raise(PowerFailed.kOid, false);
        assertTrue(waitFor(() -> last(PowerRestored.kOid, true)), "back to one UPS on battery");
        assertTrue(last(PowerFailed.kOid, false), "the group's power failure is cleared");
    }

    @Test
    void groupLowBatteryIsClearedWhenTheBatteriesRecover() throws Exception
    {
        // Both on low battery raise the group's low battery; one recovering clears it.
        Ups.theUpses.get(0).raise(LowBattery.kOid, true);
        Ups.theUpses.get(1).raise(LowBattery.kOid, true);
        assertTrue(waitFor(() -> last(LowBattery.kOid, true)), Listener.theEvents.toString());

        Ups.theUpses.get(1).raise(LowBattery.kOid, false);
        assertTrue(waitFor(() -> last(LowBattery.kOid, false)), "the group's low battery is cleared");
    }

    @Test
    void groupGivesItsOwnEventPortAndRepeatsWhatArrivesThereToEachUps() throws Exception
    {
        // The data bus answers the event port with the group's port, not a UPS's.
        assertEquals(theGroupPort, Listener.theBus.get(EventReceiverPort.kOid).getValue());

        byte[] sent = "card event".getBytes();
        try (DatagramSocket card = new DatagramSocket())
        {
            card.send(new DatagramPacket(sent, sent.length, InetAddress.getLoopbackAddress(), theGroupPort));
        }
        for (DatagramSocket ups : Ups.thePorts)
        {
            DatagramPacket got = new DatagramPacket(new byte[4096], 4096);
            ups.receive(got);
            // Only the sent length is compared; the rest of the 4096-byte buffer is ignored.
            assertEquals("card event", new String(got.getData(), 0, sent.length));
        }
    }

    /** The last event on this id that reached the host. */
    private static Event lastOn(ObjectId anEvent)
    {
        Event found = null;
        // Iterates over a copy, because the host thread may add events meanwhile.
        for (Event event : new Vector<>(Listener.theEvents)) if (event.getObjectId().equals(anEvent)) found = event;
        return found;
    }

    /** Whether the last event on this id that reached the host was active (or cleared). */
    private static boolean last(ObjectId anEvent, boolean anActive)
    {
        return lastOn(anEvent) != null && lastOn(anEvent).isActive() == anActive;
    }

    private static String text(ObjectId anEvent) throws Exception
    {
        return lastOn(anEvent).getFormatter().format(null);
    }

    private static boolean waitFor(BooleanSupplier aCondition) throws InterruptedException
    {
        // Polls up to 100 times, 50 ms apart (about 5 s), then gives the condition one last check.
        for (int i = 0; i < 100 && !aCondition.getAsBoolean(); i++) Thread.sleep(50);
        return aCondition.getAsBoolean();
    }
}
