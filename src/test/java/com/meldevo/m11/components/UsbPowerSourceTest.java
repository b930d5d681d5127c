/*
 * Runs the USB power source in the full agent, started through PicardApplication.main on its own
 * thread with a UPS installed from the properties file. The main test reads identification and
 * status through HostProbe's data source and changes keys on the UPS. BusListener, named in
 * comps.m11, records the events the host delivers. The remaining tests build single data objects
 * directly, with a real USBDeviceTranslator or a java.lang.reflect.Proxy translator that only
 * answers queryDevice, and check what they write, cache or format. BusListener's event list and
 * HostProbe.theInstance are static and outlive a single host.
 */
package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.USBPowerSource.Configuration;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.MaximumLineVoltage;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.MinimumLineVoltage;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.DelayBeforeShutdown;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.DelayBeforeStartup;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.UPSInternalFaultStatus;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb.DeviceState;
import com.meldevo.m11.components.USBPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.USBDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.USBPowerSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.PerformSelfTest;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import usbupsstandin.UsbUpsStandIn;

/**
 * The USB power source started by the agent host from run-picard's m11.cfg, with the USB UPS
 * stand-in (run-picard/usb/ups-state.properties) as its device: it finds the UPS, identifies it,
 * reads its status, turns a change on the UPS into the matching event on the host's bus, and
 * hands a self-test on to the UPS only while it is on line; the UPS leaving the bus and coming
 * back gives communication lost and established.
 */
class UsbPowerSourceTest
{
    /** Records the events the host's event bus hands it. */
    public static class BusListener implements IM11Component, IEventConsumer
    {
        /**
         * Static so the test can read what the host-created listener saw; CopyOnWriteArrayList
         * lets seen() stream the list while bus threads add to it.
         */
        static final List<Event> theEvents = new CopyOnWriteArrayList<Event>();

        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("BusListener"); }
        public String getComponentName() { return "Bus listener"; }
        public void init(IPermanentStorage aStorage) {}
        public void start() {}
        public void stop() {}
        /**
         * Returns itself for the component and event-consumer ids, and throws
         * InvalidObjectIdException for any other id.
         */
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            if (anOid.equals(M11Component.kOid) || anOid.equals(EventConsumer.kOid)) return this;
            throw new InvalidObjectIdException();
        }
        /**
         * Only these five event ids are subscribed; any other event is never recorded.
         */
        public Enumeration<ObjectId> getConsumedEvents()
        {
            Vector<ObjectId> events = new Vector<ObjectId>();
            events.add(PowerFailed.kOid);
            events.add(CommunicationLost.kOid);
            events.add(CommunicationEstablished.kOid);
            events.add(PowerRestored.kOid);
            events.add(LowBattery.kOid);
            return events.elements();
        }
        public void registerEventProducer(IEventProducer aProducer) {}
        public void unRegisterEventProducer(IEventProducer aProducer) {}
        /**
         * Records active and inactive events alike; seen() keeps only the active ones.
         */
        public void update(Event anEvent) { theEvents.add(anEvent); }
    }

    @Test
    void identifiesTheUpsAndReportsItsChangesOnTheBus() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        // The returned handle is used to change UPS keys with put and to read the writes the agent
        // sent.
        UsbUpsStandIn ups = UsbUpsStandIn.install(upsState(run));
        // The agent's configuration and logging setup are copied into the working directory,
        // replacing older copies.
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        // Names the three components for the host, one class name per line.
        Files.writeString(Paths.get("comps.m11"), BusListener.class.getName() + "\n" + USBPowerSource.class.getName() + "\n" + HostProbe.class.getName() + "\n");
        // Set before main runs so the agent reads it at start.
        System.setProperty("picard.main.thread", "blocking");
        // Cleared so that the wait below cannot be satisfied by a HostProbe left from an earlier
        // host.
        HostProbe.theInstance = null;
        // main runs on a separate daemon thread named "agent", so it neither holds up the test nor
        // keeps the JVM alive.
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null));
        HostProbe probe = HostProbe.theInstance;
        try
        {
            // get yields null until the model name reads back without error; the message is shown
            // if the wait times out.
            assertTrue(HostProbe.waitFor(() -> get(probe, ModelName.kOid) != null), "the UPS is never identified");
            assertEquals("Back-UPS XS 1500", get(probe, ModelName.kOid));
            assertEquals("AS1234567890", get(probe, SerialNumber.kOid));
            assertEquals("652.13.I", get(probe, FirmwareRevision.kOid));
            assertTrue(HostProbe.waitFor(() -> get(probe, BatteryCapacity.kOid) != null));
            assertEquals(100.0f, ((Number) get(probe, BatteryCapacity.kOid)).floatValue(), 0.01f);
            // its formatter takes the value's text from the UPS links' bundle
            IFormatter capacity = (IFormatter) probe.theDataSource.get(BatteryCapacity.kOid, 3).getValue();
            assertEquals("100 %", capacity.format(get(probe, BatteryCapacity.kOid), Locale.ENGLISH));

            // a self-test on line reaches the UPS as its test command
            SetResult test = probe.theDataSource.set(PerformSelfTest.kOid, Boolean.TRUE);
            assertTrue(test.wasSuccessful());
            // Writes are recorded as "key=value" text; the self-test must appear among them.
            assertTrue(ups.getWrites().contains("0x84:0x12:0x84:0x58=1"));

            // the utility fails: no AC, discharging
            ups.put("0x84:0x02:0x85:0xD0", "0");
            ups.put("0x84:0x02:0x85:0x45", "1");
            assertTrue(HostProbe.waitFor(() -> seen(PowerFailed.kOid)), "power failed on the bus");
            // on battery the self-test is refused and nothing reaches the UPS
            int writes = ups.getWrites().size();
            assertFalse(probe.theDataSource.set(PerformSelfTest.kOid, Boolean.TRUE).wasSuccessful());
            assertEquals(writes, ups.getWrites().size());
            // Puts both keys back to their on-line values.
            ups.put("0x84:0x02:0x85:0xD0", "1");
            ups.put("0x84:0x02:0x85:0x45", "0");
            assertTrue(HostProbe.waitFor(() -> seen(PowerRestored.kOid)), "power restored on the bus");

            // the UPS leaves the bus: communication lost; it comes back: established again
            assertTrue(seen(CommunicationEstablished.kOid));
            // Cleared so the established event awaited below can only come from the reconnect.
            BusListener.theEvents.clear();
            ups.put("present", "false");
            assertTrue(HostProbe.waitFor(() -> seen(CommunicationLost.kOid)), "communication lost on the bus");
            ups.put("present", "true");
            assertTrue(HostProbe.waitFor(() -> seen(CommunicationEstablished.kOid)), "communication back on the bus");
        }
        finally
        {
            // In finally, so the host is stopped even when an assertion fails.
            probe.stopHost();
        }
    }

    /**
     * The turn-off and turn-on delays set on a UPS whose values no poll has read yet reach the
     * UPS and are read back as set.
     */
    @Test
    void delaysSetBeforeTheFirstPollReachTheUps() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        // A fresh UPS, with no poll run against it before the sets.
        UsbUpsStandIn ups = UsbUpsStandIn.install(upsState(run));
        Configuration config = new Configuration(null, new ComponentID("USBPowerSource"));
        USBDeviceTranslator translator = new USBDeviceTranslator(config);
        // The address carries the same serial number the main test reads back.
        translator.setDeviceAddress("USB://localhost:AS1234567890");
        DelayBeforeShutdown shutdown = new DelayBeforeShutdown(translator, new IndependentPowerSource(config, translator, null, null));
        SetResult result = new SetResult();
        // The data-source id is fully qualified because the simple name DelayBeforeShutdown
        // already refers to the imported data-object class.
        shutdown.setData(com.meldevo.m11.ds.powersource.configuration.DelayBeforeShutdown.kOid, 20, result);
        assertTrue(result.wasSuccessful());
        result = new SetResult();
        new DelayBeforeStartup(translator).setData(com.meldevo.m11.ds.powersource.configuration.DelayBeforeStartup.kOid, 60, result);
        assertTrue(result.wasSuccessful());
        // Exactly these two writes in this order (20, then 60); List.equals fails on any extra
        // write.
        assertEquals(List.of("0x84:0x1C:0x84:0x57=20", "0x84:0x1C:0x84:0x56=60"), ups.getWrites());
    }

    /** A turn-off delay that cannot be read back is not verified on the value read before. */
    @Test
    void aTurnOffDelayThatCannotBeReadBackIsNotVerified() throws Exception
    {
        // A one-element array lets the proxy's lambda see the flag change after it is created.
        boolean[] answers = {true};
        // The proxy answers only queryDevice: 20 while answers[0] is true, CommunicationException
        // after; every other method returns null.
        IDeviceTranslator translator = (IDeviceTranslator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDeviceTranslator.class}, (p, m, a) ->
        {
            if (!m.getName().equals("queryDevice")) return null;
            if (!answers[0]) throw new CommunicationException();
            return 20;
        });
        DelayBeforeShutdown shutdown = new DelayBeforeShutdown(translator, new IndependentPowerSource(new Configuration(null, new ComponentID("USBPowerSource")), translator, null, null));
        // Caches 20 while queries still succeed.
        shutdown.updateData();
        answers[0] = false;
        SetResult result = new SetResult();
        // Setting the same 20 that was read before must still throw when the read-back fails, and
        // the result must not be marked successful.
        assertThrows(CommunicationException.class, () -> shutdown.setData(com.meldevo.m11.ds.powersource.configuration.DelayBeforeShutdown.kOid, 20, result));
        assertFalse(result.wasSuccessful());
    }

    /** A bypass state of 3 from the UPS reads back as its internal fault status. */
    @Test
    void internalFaultReadsBackAfterTheBypassState() throws Exception
    {
        UPSInternalFaultStatus status = new UPSInternalFaultStatus(null);
        // Feeds bypass state 3 straight in, with no device behind the object.
        status.dataChangeNotify(BypassState.kOid, 3);
        assertEquals(Boolean.TRUE, status.getData(com.meldevo.m11.ds.powersource.device.UPSInternalFaultStatus.kOid, 0).getValue());
    }

    /** The line voltage extremes the UPS reports are cached by their update and read back. */
    @Test
    void lineVoltageExtremesReadBackAfterTheirUpdate() throws Exception
    {
        // Every queryDevice call returns 231.5f and any other method returns null, so both
        // extremes read the same value.
        IDeviceTranslator translator = (IDeviceTranslator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDeviceTranslator.class},
            (p, m, a) -> m.getName().equals("queryDevice") ? (Object) 231.5f : null);
        MaximumLineVoltage max = new MaximumLineVoltage(translator);
        MinimumLineVoltage min = new MinimumLineVoltage(translator);
        // A non-null update shows each object took a value from the translator.
        assertNotNull(max.updateData());
        assertNotNull(min.updateData());
        assertEquals(231.5f, max.getData(com.meldevo.m11.ds.powersource.input.MaximumLineVoltage.kOid, 0).getValue());
        assertEquals(231.5f, min.getData(com.meldevo.m11.ds.powersource.input.MinimumLineVoltage.kOid, 0).getValue());
    }

    /** The low battery state's formatter gives the text of its value. */
    @Test
    void lowBatteryStateIsFormattedAsItsText() throws Exception
    {
        // Index 3 gives the formatter; the value 1 formats as "Low battery" in English.
        IFormatter formatter = (IFormatter) new DeviceState(null).getData(com.meldevo.m11.ds.powersource.state.LowBattery.kOid, 3).getValue();
        assertEquals("Low battery", formatter.format(1, Locale.ENGLISH));
    }

    /**
     * Parses by hand because Properties.load also splits at ':', which would cut a key such as
     * "0x84:0x02:0x85:0xD0" at its first colon. Here only the first '=' splits a line, lines
     * starting with '#' or without a key before '=' are skipped, and both sides are trimmed.
     */
    private static Properties upsState(Path run) throws Exception
    {
        Properties state = new Properties();
        for (String line : Files.readAllLines(run.resolve("usb/ups-state.properties")))
        {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) state.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return state;
    }

    /**
     * Matches only active events with the given id, so an inactive event of the same id does not
     * count.
     */
    private static boolean seen(ObjectId anEvent)
    {
        return BusListener.theEvents.stream().anyMatch(e -> e.isActive() && e.getObjectId().equals(anEvent));
    }

    /**
     * Any error result or exception becomes null, so waitFor lambdas can poll a value until it
     * appears.
     */
    static Object get(HostProbe probe, ObjectId oid)
    {
        try
        {
            GetResult r = probe.theDataSource.get(oid);
            return r.hasError() ? null : r.getValue();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
