package com.meldevo.m11.components.PSAggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexevents.powersource.Group;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import nmcstandin.NmcStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The older PSAggregator, loaded by name by the host as a comps.m11 line loads it: it loads the one
 * power source that the run folder's psaggregator.m11 names, which registers with the card stand-in
 * and hears its datagrams; the aggregator's rules and data rules answer for it on the host's buses.
 */
class OlderPSAggregatorTest
{
    /** Listed before the aggregator: gives it and its source their ports at init, consumes the power-source events. */
    public static class BusListener implements IM11Component, IEventConsumer
    {
        /**
         * The host creates the listener by class name, so the test reaches its events and ports
         * through statics. The test sets the ports before the host starts.
         */
        static final List<Event> theEvents = new CopyOnWriteArrayList<Event>();
        static int theAggregatePort;
        static int theSourcePort;

        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("BusListener"); }
        public String getComponentName() { return "Bus listener"; }
        public void init(IPermanentStorage aStorage) throws ComponentFailureException
        {
            try
            {
                // The ports are written under the other components' IDs. The listener is listed
                // first, so its init runs before theirs read these ports.
                aStorage.writeData(new ComponentID("PSAggregator"), "AggregateEventPort", Integer.valueOf(theAggregatePort));
                aStorage.writeData(new ComponentID("StdPowerSource"), "EventReceiverPort", Integer.valueOf(theSourcePort));
            }
            catch (Exception e)
            {
                // A storage failure fails the listener's init.
                throw new ComponentFailureException(e.toString());
            }
            ServiceManager.getInstance().getAuthHelper().setPermanentStorage(aStorage);
            ServiceManager.getInstance().getAuthHelper().setPowerChuteUsername("apc");
            ServiceManager.getInstance().getAuthHelper().setAuthenticationPhrase("authPhrase1");
        }
        public void start() {}
        public void stop() {}
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            if (anOid.equals(M11Component.kOid) || anOid.equals(EventConsumer.kOid)) return this;
            throw new InvalidObjectIdException();
        }
        public Enumeration<ObjectId> getConsumedEvents()
        {
            Vector<ObjectId> events = new Vector<ObjectId>();
            events.add(Group.kOid);
            return events.elements();
        }
        public void registerEventProducer(IEventProducer aProducer) {}
        public void unRegisterEventProducer(IEventProducer aProducer) {}
        public void update(Event anEvent) { theEvents.add(anEvent); }
    }

    private NmcStandIn theCard;
    private HostProbe theHost;

    private static int freePort() throws Exception
    {
        // Binding port 0 makes the system pick an unused UDP port. The socket is closed on return,
        // so the component can bind that port.
        try (DatagramSocket theFree = new DatagramSocket(0))
        {
            return theFree.getLocalPort();
        }
    }

    private static void await(ObjectId anEvent, boolean isActive) throws InterruptedException
    {
        // The failure message lists every event seen, with its state.
        assertTrue(HostProbe.waitFor(() -> BusListener.theEvents.stream()
            .anyMatch(e -> e.isActive() == isActive && e.getObjectId().equals(anEvent))), "on the bus: " + anEvent + " among " + BusListener.theEvents.stream().map(e -> e.getObjectId() + "=" + e.isActive()).toList());
    }

    @AfterEach
    void stop() throws Exception
    {
        // Either may still be null when the test fails before starting it.
        if (theHost != null)
        {
            theHost.stopHost();
        }
        if (theCard != null)
        {
            theCard.stop();
        }
    }

    @Test
    void loadsItsSourceWhichReadsTheCardThroughTheRepeater() throws Exception
    {
        // The list is static and outlives a test, so it is cleared first.
        BusListener.theEvents.clear();
        BusListener.theAggregatePort = freePort();
        BusListener.theSourcePort = freePort();
        theCard = new NmcStandIn(InetAddress.getLoopbackAddress(), 0, false, BusListener.theSourcePort, "apc", "authPhrase1");
        // This model is what makes the model data rule answer a parallel VT system.
        theCard.getState().model = "Smart-UPS VT 20kVA";
        theCard.start();
        ConfigurationManager theConfig = ServiceManager.getInstance().getConfigurationManager();
        theConfig.setProperty("NetworkManagementCard", "mode", "single");
        theConfig.setProperty("NetworkManagementCard", "IP_1", "127.0.0.1");
        theConfig.setProperty("NetworkManagementCard", "port", theCard.getHttpPort());
        theConfig.setProperty("NetworkManagementCard", "protocol", "http");
        theConfig.setProperty("NetworkManagementCard", "enrolWithNMC", true);
        theConfig.setProperty("Networking", "localHostAddress", "127.0.0.1");
        // The aggregator reads psaggregator.m11 from the working directory. The run folder's copy
        // names the one power source.
        Files.copy(Paths.get(System.getProperty("basedir", ".")).resolve("run").resolve("group1").resolve("psaggregator.m11"),
            Paths.get("psaggregator.m11"), StandardCopyOption.REPLACE_EXISTING);
        // The order matters: the listener must come first so the ports are stored before the
        // aggregator's init.
        theHost = HostProbe.startHost(BusListener.class.getName(), PSAggregator.class.getName());

        await(CommunicationEstablished.kOid, true);
        // the model data rule names a parallel VT system from the source's model
        assertEquals("Parallel Smart-UPS VT", theHost.theDataSource.get(ModelName.kOid).getValue());
        // the runtime verifier gives the runtime of the units the load needs, here the one source's
        assertEquals(45, theHost.theDataSource.get(Battery.RuntimeRemaining.getObjectId()).getValue());

        theCard.getState().onBattery = true;
        // The state change reaches the source only when sendStatus pushes it.
        theCard.sendStatus();
        await(PowerFailed.kOid, true);
        // The first active PowerFailed is the one whose text the formatter fills.
        Event theFailed = BusListener.theEvents.stream().filter(e -> e.isActive() && e.getObjectId().equals(PowerFailed.kOid)).findFirst().get();
        assertEquals("UPS on battery: input power failed.", theFailed.getFormatter().format(theFailed));
        theCard.getState().onBattery = false;
        theCard.sendStatus();
        await(PowerRestored.kOid, true);
    }
}
