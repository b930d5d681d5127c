package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.Consolidator.Discovery.Config.SetSubnetList;
import com.meldevo.m11.ds.Consolidator.Discovery.Control.ControlDiscovery;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.consolidatorEvents.Discovery.DeviceFound;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * Discovery on loopback, both ends in one agent host on a copy of run-picard: the listener, on the port its setting
 * names, answers the manager's signed request (the user of the Security component signs both), and the manager reports
 * the agent found; a request signed with another password gets no answer.
 */
class DiscoveryTest
{
    /**
     * Vector is synchronized: update may add entries while the test thread reads the list with
     * contains.
     */
    static final Vector<String> theFound = new Vector<>();

    /** Records the agents the manager reports found. */
    public static class FoundRecorder implements IM11Component, IEventConsumer
    {
        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("FoundRecorder"); }
        public String getComponentName() { return "Found recorder"; }
        public void init(IPermanentStorage aStorage) {}
        public void start() {}
        public void stop() {}
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            // Only the component and event-consumer interfaces are offered; any other oid throws.
            if (anOid.equals(M11Component.kOid) || anOid.equals(EventConsumer.kOid)) return this;
            throw new InvalidObjectIdException();
        }
        public void registerEventProducer(IEventProducer aProducer) {}
        public void unRegisterEventProducer(IEventProducer aProducer) {}
        public Enumeration getConsumedEvents() { Vector<ObjectId> v = new Vector<>(); v.add(DeviceFound.kOid); return v.elements(); }
        public void update(Event anEvent)
        {
            // Every binding value of a DeviceFound event is kept as a string, and the test looks
            // for the agent's address among them.
            for (Enumeration e = anEvent.getVariableBindings(); e.hasMoreElements(); )
                theFound.add(String.valueOf(((VariableBinding) e.nextElement()).getValue()));
        }
    }

    static int freeUdpPort() throws Exception
    {
        // The socket is closed before returning, so the listener can bind the port it reported.
        try (DatagramSocket s = new DatagramSocket()) { return s.getLocalPort(); }
    }

    @Test
    void theListenerAnswersTheManagersRequestAndTheManagerReportsTheAgent() throws Exception
    {
        int port = freeUdpPort();
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        // ListenerPort and RemotePort are the same port, so the manager's requests reach this
        // host's listener; DiscoveryRepeatDelay 500 makes it repeat them.
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>",
            "<DiscoveryListener><Integer><Name>ListenerPort</Name><Value>" + port + "</Value></Integer></DiscoveryListener>"
            + "<DiscoveryManager><Integer><Name>RemotePort</Name><Value>" + port + "</Value></Integer>"
            + "<Integer><Name>DiscoveryRepeatDelay</Name><Value>500</Value></Integer></DiscoveryManager></M11Cfg>"));
        Files.writeString(Paths.get("pcssconfig.ini"), "[Security]\nPassword = s3cret\n");
        Files.writeString(Paths.get("comps.m11"), "com.meldevo.m11.components.Security.Security\n"
            + "com.meldevo.m11.components.DiscoveryListener.DiscoveryListener\n"
            + "com.meldevo.m11.components.DiscoveryManager.DiscoveryComponent\n"
            + FoundRecorder.class.getName() + "\n" + HostProbe.class.getName() + "\n");
        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        HostProbe probe = HostProbe.theInstance;
        try
        {
            // a request signed with another password is not answered
            try (DatagramSocket console = new DatagramSocket())
            {
                console.setSoTimeout(1500);
                // This is the same user as in pcssconfig.ini but with a different password, so the
                // hash it signs cannot match the listener's.
                com.meldevo.m11.ds.services.Security.tcp.APCSecurityManager wrong =
                    new com.meldevo.m11.ds.services.Security.tcp.APCSecurityManager("DISCOVERY_KEY_PLACEHOLDER", "admin", "guess");
                // The request is reply port, 1, and the hash of the reply port with 1, all
                // separated by '|'; for reply port 50000 it reads "50000|1|" followed by the hash.
                String request = console.getLocalPort() + "|1|" + wrong.generateHash(String.valueOf(console.getLocalPort()), 1);
                // the listener starts once all components have started: ask until then, and wait for no answer
                for (int i = 0; i < 3; i++)
                {
                    Thread.sleep(500);
                    console.send(new DatagramPacket(request.getBytes(), request.length(), InetAddress.getLoopbackAddress(), port));
                }
                // No answer may arrive within the 1.5 s timeout.
                assertThrows(SocketTimeoutException.class, () -> console.receive(new DatagramPacket(new byte[100], 100)));
            }

            // The subnet list holds only loopback, so only this host is probed.
            assertTrue(probe.theDataSource.set(SetSubnetList.kOid, "127.0.0.1").wasSuccessful());
            assertTrue(probe.theDataSource.set(ControlDiscovery.kOid, "1").wasSuccessful());
            assertTrue(HostProbe.waitFor(() -> theFound.contains("127.0.0.1")), "found: " + theFound);
        }
        finally
        {
            // Setting 2 stops discovery before the host stops, even when an assertion failed.
            probe.theDataSource.set(ControlDiscovery.kOid, "2");
            probe.stopHost();
        }
    }
}
