package com.meldevo.m11.components.powersourceproxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.stdpowersource.KeepAliveTimer;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.Group;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import nmcstandin.NmcStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A change on the card reaches the host's event bus: the host starts the proxy of comps.m11 in
 * single mode, whose source registers with the card stand-in and hears its datagrams; a probe
 * listed before the proxy gives the source a free event port and records the power-source events
 * that the event bus hands it.
 */
class CardEventsOnTheHostBusTest
{
    /** Listed before the proxy: gives the source its event port at init, consumes the power-source events. */
    public static class BusListener implements IM11Component, IEventConsumer
    {
        /**
         * Static because the host builds its own instance by class name; a copy-on-write list
         * because the bus thread adds while the test thread streams.
         */
        static final List<Event> theEvents = new CopyOnWriteArrayList<Event>();
        /**
         * Must be set before the host starts, because init reads it.
         */
        static int theEventPort;

        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("BusListener"); }
        public String getComponentName() { return "Bus listener"; }
        public void init(IPermanentStorage aStorage) throws com.meldevo.m11.arch.component.ComponentFailureException
        {
            try
            {
                // Written under the source's id before the proxy's init runs, which is why the
                // listener is listed first.
                aStorage.writeData(new ComponentID("StdPowerSource"), "EventReceiverPort", Integer.valueOf(theEventPort));
            }
            catch (Exception e)
            {
                throw new com.meldevo.m11.arch.component.ComponentFailureException(e.toString());
            }
            // the host's web server or shutdowner hands the storage to the credentials helper at init
            ServiceManager.getInstance().getAuthHelper().setPermanentStorage(aStorage);
            // the user and phrase the card shares, as the configuration stores them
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
            // Consuming the whole group makes every power-source event reach this listener.
            events.add(Group.kOid);
            return events.elements();
        }
        public void registerEventProducer(IEventProducer aProducer) {}
        public void unRegisterEventProducer(IEventProducer aProducer) {}
        /**
         * Runs on the bus's thread, alongside the test thread reading the list.
         */
        public void update(Event anEvent) { theEvents.add(anEvent); }
    }

    private NmcStandIn theCard;
    private HostProbe theHost;

    private void startHostAgainstCard(String... theOthers) throws Exception
    {
        BusListener.theEvents.clear();
        // The socket is closed at once so the source can bind the port itself.
        try (DatagramSocket theFree = new DatagramSocket(0))
        {
            BusListener.theEventPort = theFree.getLocalPort();
        }
        // Port 0 gives the card's HTTP server a free port, read back with getHttpPort; the event
        // port is where the card sends its datagrams.
        theCard = new NmcStandIn(InetAddress.getLoopbackAddress(), 0, false, BusListener.theEventPort, "apc", "authPhrase1");
        theCard.start();
        ConfigurationManager theConfig = ServiceManager.getInstance().getConfigurationManager();
        theConfig.setProperty("NetworkManagementCard", "mode", "single");
        theConfig.setProperty("NetworkManagementCard", "IP_1", "127.0.0.1");
        theConfig.setProperty("NetworkManagementCard", "port", theCard.getHttpPort());
        theConfig.setProperty("NetworkManagementCard", "protocol", "http");
        theConfig.setProperty("NetworkManagementCard", "enrolWithNMC", true);
        theConfig.setProperty("Networking", "localHostAddress", "127.0.0.1");
        // List.of refuses null and cannot be changed, so it is copied before the listener and
        // proxy are added.
        List<String> theComponents = new java.util.ArrayList<String>(List.of(theOthers));
        // Listener first, the other components in between, proxy last.
        theComponents.add(0, BusListener.class.getName());
        theComponents.add(PowerSourceProxy.class.getName());
        theHost = HostProbe.startHost(theComponents.toArray(new String[0]));
        // Until communication is established, a state change on the card could be missed.
        await(Communication.CommunicationEstablished.getObjectId());
    }

    /** Waits until the bus has carried the event, active. */
    private static void await(ObjectId anEvent) throws InterruptedException
    {
        // Only an active event counts; a cleared event with the same id does not.
        assertTrue(HostProbe.waitFor(() -> BusListener.theEvents.stream()
            .anyMatch(e -> e.isActive() && e.getObjectId().equals(anEvent))), "on the bus: " + anEvent);
    }

    @AfterEach
    void stop() throws Exception
    {
        if (theHost != null)
        {
            theHost.stopHost();
        }
        if (theCard != null)
        {
            theCard.stop();
        }
        // The timeout is static, so a short one set by a test would carry into the next without
        // this reset.
        KeepAliveTimer.setTimeout(120000);
    }

    @Test
    void theCardsDatagramOnBatteryLowBatteryAndRestoredReachTheBus() throws Exception
    {
        startHostAgainstCard();
        theCard.getState().onBattery = true;
        theCard.sendStatus();
        await(UtilityLineStatus.PowerFailed.getObjectId());
        theCard.getState().lowBattery = true;
        theCard.sendStatus();
        await(Battery.LowBattery.getObjectId());
        theCard.getState().onBattery = false;
        theCard.getState().lowBattery = false;
        theCard.sendStatus();
        await(UtilityLineStatus.PowerRestored.getObjectId());
        await(Battery.ReturnFromLowBattery.getObjectId());
    }

    @Test
    void theCardLosingItsUpsAndFindingItAgainReachesTheBus() throws Exception
    {
        startHostAgainstCard();
        // Cleared so the later CommunicationEstablished cannot be met by the one from startup.
        BusListener.theEvents.clear();
        theCard.getState().upsCommunicating = false;
        theCard.sendStatus();
        await(Communication.CommunicationLost.getObjectId());
        theCard.getState().upsCommunicating = true;
        theCard.sendStatus();
        await(Communication.CommunicationEstablished.getObjectId());
    }

    @Test
    void theKeepAlivePollFindsASilentCardAndTheBusHearsOfIt() throws Exception
    {
        // Set before the host starts, so the timer runs with 1000 ms.
        KeepAliveTimer.setTimeout(1000);
        startHostAgainstCard();
        // no datagram within the keep-alive time: the timer runs the rules without one
        await(Communication.NetCommunicationLost.getObjectId());
        // Cleared so the next wait needs a fresh CommunicationEstablished.
        BusListener.theEvents.clear();
        theCard.sendStatus();
        await(Communication.CommunicationEstablished.getObjectId());
    }

    @Test
    void withNoCardAtItsAddressTheLostLinkReachesTheBus() throws Exception
    {
        KeepAliveTimer.setTimeout(1000);
        BusListener.theEvents.clear();
        try (DatagramSocket theFree = new DatagramSocket(0))
        {
            BusListener.theEventPort = theFree.getLocalPort();
        }
        int theClosedPort;
        // Bound and closed at once: nothing listens on that port, so connections to it are
        // refused.
        try (java.net.ServerSocket theSocket = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            theClosedPort = theSocket.getLocalPort();
        }
        ConfigurationManager theConfig = ServiceManager.getInstance().getConfigurationManager();
        theConfig.setProperty("NetworkManagementCard", "mode", "single");
        theConfig.setProperty("NetworkManagementCard", "IP_1", "127.0.0.1");
        theConfig.setProperty("NetworkManagementCard", "port", theClosedPort);
        theConfig.setProperty("NetworkManagementCard", "protocol", "http");
        theHost = HostProbe.startHost(BusListener.class.getName(), PowerSourceProxy.class.getName());
        await(Communication.NetCommunicationLost.getObjectId());
    }

    @Test
    void theRunTimeCheckAndTheUpdateCheckReadTheCardsSettings() throws Exception
    {
        ServiceManager.getInstance().getConfigurationManager().setProperty("Shutdown", "runtimeRemainingThreshold", 600);
        java.nio.file.Path theLog = java.nio.file.Paths.get("EventLog.txt");
        // A log left by an earlier run would match the text below without this run writing it.
        java.nio.file.Files.deleteIfExists(theLog);
        startHostAgainstCard(com.meldevo.m11.components.eventlogger.EventLogger.class.getName(),
            com.meldevo.m11.components.shutdowner.Shutdowner.class.getName(),
            com.meldevo.m11.components.runtimeverifier.RunTimeVerifier.class.getName());
        // the UPS firmware that Omaha and the update check read
        assertTrue(theCard.getState().firmware.equals(theHost.theDataSource.get(com.meldevo.m11.ds.powersource.Identification.FirmwareRevision.getObjectId()).getValue()));
        // Frequency 1 instead of the default 30 makes the run time check come round quickly.
        assertTrue(theHost.theDataSource.set(com.meldevo.m11.ds.services.RuntimeVerificationGroup.VerificationFrequency.getObjectId(), 1).wasSuccessful());
        theCard.getState().onBattery = true;
        theCard.getState().runtimeMinutes = 5;
        theCard.sendStatus();
        assertTrue(HostProbe.waitFor(() -> {
            // The log may not exist yet; any read error counts as not yet.
            try { return java.nio.file.Files.readString(theLog).contains("below the configured threshold"); } catch (Exception e) { return false; }
        }));
    }
}
