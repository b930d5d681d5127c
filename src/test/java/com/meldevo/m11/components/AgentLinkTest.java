package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.Config.AddManagedServer;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.services.QueryServer.Query;
import com.meldevo.m11.ds.services.QueryServer.TrackEvent;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The agent link of a server and an agent's ALI side on loopback, the agent in a host of its own: the agent's key store
 * commkey (run-picard's) and the server's trust store commcert holding its certificate (run-consolidator's); the
 * server manages the agent (the link's handshake with the user of the Security component, the server's profile that
 * the link applies to a new agent), reads a UPS value of the agent's bus through it, and gets the agent's power failure
 * forwarded once, which the query consolidator counts for the agent and answers in a query.
 */
class AgentLinkTest
{
    /**
     * Static so the host-created recorder and the test share it; Vector because the host's threads
     * add to it while the test reads it.
     */
    static final Vector<Event> theForwarded = new Vector<>();

    /** On the server's side: keeps the power failures that the link forwards from an agent (they name the agent). */
    public static class ForwardRecorder implements IM11Component, IEventConsumer
    {
        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("ForwardRecorder"); }
        public String getComponentName() { return "Forward recorder"; }
        public void init(IPermanentStorage aStorage) {}
        public void start() {}
        public void stop() {}
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            // Answers as a component and as an event consumer only; any other interface id throws.
            if (anOid.equals(M11Component.kOid) || anOid.equals(EventConsumer.kOid)) return this;
            throw new InvalidObjectIdException();
        }
        public void registerEventProducer(IEventProducer aProducer) {}
        public void unRegisterEventProducer(IEventProducer aProducer) {}
        /**
         * Subscribes to PowerFailed only, so update never sees other events.
         */
        public Enumeration getConsumedEvents() { Vector<ObjectId> v = new Vector<>(); v.add(PowerFailed.kOid); return v.elements(); }
        public void update(Event anEvent)
        {
            // Keeps only events carrying a ServerAddress binding, the one the link adds to name
            // the agent; a power failure posted without it is not counted.
            for (Enumeration e = anEvent.getVariableBindings(); e.hasMoreElements(); )
                if (((VariableBinding) e.nextElement()).getObjectId().equals(ServerAddress.kOid)) theForwarded.add(anEvent);
        }
    }

    /** The agent, in a JVM of its own (its own bus) in the folder it is started in: a line on its input posts a power failure there. */
    public static class Agent
    {
        public static void main(String[] args) throws Exception
        {
            BusValues.theValues.put(ModelName.kOid, "Smart-UPS 750");
            // the version that the agent's picard component serves (not started here)
            BusValues.theValues.put(com.meldevo.m11.ds.services.picard.ProductVersion.kOid, "9.1.0");
            System.setProperty("picard.main.thread", "blocking");
            Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
            // Daemon, so the host thread never keeps the agent's JVM alive on its own.
            host.setDaemon(true);
            host.start();
            // Input is read only once the probe and its data source exist, since each line
            // publishes through them.
            HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null);
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
            while (in.readLine() != null) HostProbe.theInstance.publish(new Event(PowerFailed.kOid, true));
            // Ends the JVM when the input closes, whatever threads the host still runs.
            System.exit(0);
        }
    }

    @Test
    void theServerReadsTheAgentsUpsValueThroughTheLink() throws Exception
    {
        int port;
        // A free port is found by binding port 0 and closing it; the same number becomes the
        // agent's ListenerPort and the server's CommunicationPort.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        // the agent's key store (its run folder's) and the server's trust store holding the agent's certificate
        Path agent = Files.createDirectories(Paths.get("agent"));
        // Neither host may start from a data.dat left by an earlier run.
        Files.deleteIfExists(Paths.get("data.dat"));
        Files.deleteIfExists(agent.resolve("data.dat"));
        Files.copy(run.resolve("commkey"), agent.resolve("commkey"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(run.resolveSibling("run-consolidator").resolve("commcert"), Paths.get("commcert"), StandardCopyOption.REPLACE_EXISTING);
        // the server's settings and profile (its run folder's m11.cfg and ppf file), which the link applies to a new agent
        Path server = run.resolveSibling("run-consolidator");
        // (the only ppf file here: the test folder is shared with the profile manager's test)
        Files.createDirectories(Paths.get("ppf"));
        // Empties ppf so that default.ppf is the only profile the server can apply.
        try (java.util.stream.Stream<Path> old = Files.list(Paths.get("ppf"))) { for (Path p : old.toList()) Files.delete(p); }
        Files.copy(server.resolve("ppf/default.ppf"), Paths.get("ppf/default.ppf"), StandardCopyOption.REPLACE_EXISTING);
        // The extra section goes in just before the closing tag, inside M11Cfg.
        Files.writeString(agent.resolve("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>",
            "<AliCommunication><Integer><Name>ListenerPort</Name><Value>" + port + "</Value></Integer></AliCommunication></M11Cfg>"));
        Files.writeString(Paths.get("m11.cfg"), Files.readString(server.resolve("m11.cfg")).replace("</M11Cfg>",
            "<AgentCommunication><Integer><Name>CommunicationPort</Name><Value>" + port + "</Value></Integer></AgentCommunication></M11Cfg>"));
        // Both sides need the same password for the link's handshake.
        Files.writeString(Paths.get("pcssconfig.ini"), "[Security]\nPassword = s3cret\n");
        Files.writeString(agent.resolve("pcssconfig.ini"), "[Security]\nPassword = s3cret\n");
        Files.writeString(agent.resolve("comps.m11"), BusValues.class.getName() + "\ncom.meldevo.m11.components.Security.Security\n"
            + "com.meldevo.m11.components.AliCommunication.Ali\n" + HostProbe.class.getName() + "\n");
        // The agent needs a JVM of its own because BusValues.theValues and HostProbe.theInstance
        // are static: two hosts in one JVM would share them. It runs in the agent folder, so it
        // reads that folder's comps.m11, m11.cfg and commkey.
        Process agentHost = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), Agent.class.getName()).directory(agent.toFile())
            .redirectErrorStream(true).redirectOutput(agent.resolve("agent.log").toFile()).start();
        Files.writeString(Paths.get("comps.m11"), BusValues.class.getName() + "\ncom.meldevo.m11.components.Security.Security\n"
            + "com.meldevo.m11.components.ProfileManager.ProfileManager\n"
            + "com.meldevo.m11.components.AgentCommunication.AgentCommunicationComponent\n" + ForwardRecorder.class.getName() + "\n"
            + "com.meldevo.m11.components.QueryConsolidator.QueryConsolidator\n"
            + HostProbe.class.getName() + "\n");
        // the version that the server's ALI component serves (not started here)
        BusValues.theValues.put(com.meldevo.m11.ds.Consolidator.ProductVersion.kOid, "9.0");
        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "server");
        host.setDaemon(true);
        host.start();
        // In this JVM HostProbe.theInstance can only be the server's probe.
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        HostProbe probe = HostProbe.theInstance;
        try
        {
            Thread.sleep(1000);
            // the agent is kept: the set succeeds once the profile is applied
            SetResult added = probe.theDataSource.set(AddManagedServer.kOid, "127.0.0.1");
            // (the smart socket's reopen binds the local port again, which can take until its TIME_WAIT ends, up to a minute)
            for (int i = 0; i < 3 && !added.isDone(); i++) HostProbe.waitFor(() -> added.isDone());
            assertTrue(added.isDone());
            assertTrue(added.wasSuccessful(), "the agent was dropped");
            AgentRequest request = new AgentRequest();
            request.setRequestType(1);
            request.setObjectId(ModelName.kOid);
            request.setDestinationAddress(InetAddress.getByName("127.0.0.1"));
            // a get of the agent's value is queued until the link is up; one refused before that is asked again
            Object value = null;
            // Each getValue runs on its own thread so that an unanswered get can be given up after
            // 15 s. A refused one (ExecutionException) is asked again after 500 ms until 30 s
            // pass. A timeout is not caught and fails the test.
            java.util.concurrent.ExecutorService asker = java.util.concurrent.Executors.newSingleThreadExecutor();
            for (long end = System.currentTimeMillis() + 30000; value == null && System.currentTimeMillis() < end; )
            {
                // A fresh GetResult each round; an earlier one that failed is not reused.
                GetResult answer = probe.theDataSource.get(CommunicateToAgent.kOid, request);
                try
                {
                    value = asker.submit(() -> answer.getValue()).get(15, java.util.concurrent.TimeUnit.SECONDS);
                }
                catch (java.util.concurrent.ExecutionException e)
                {
                    Thread.sleep(500);
                }
            }
            // Interrupts a get that may still be blocked.
            asker.shutdownNow();
            assertNotNull(value, "no answer of the agent");
            // The answer may be the AgentRequest itself or its bare value; both are accepted.
            assertEquals("Smart-UPS 750", value instanceof AgentRequest ? ((AgentRequest) value).getValue() : value);

            // a power failure on the agent's bus reaches the server's bus through the link, naming the agent,
            // and the query consolidator, told to track it, counts it for that agent
            assertTrue(probe.theDataSource.set(TrackEvent.kOid, PowerFailed.kOid).wasSuccessful());
            // A line on the agent's input makes Agent.main publish one PowerFailed on the agent's
            // bus.
            agentHost.getOutputStream().write("fail\n".getBytes());
            agentHost.getOutputStream().flush();
            assertTrue(HostProbe.waitFor(() -> !theForwarded.isEmpty()));
            // Waits a further second so that a duplicate forward would arrive before the count is
            // checked.
            Thread.sleep(1000);
            assertEquals(1, theForwarded.size(), "forwarded once");
            assertTrue(theForwarded.get(0).isActive());
            String counted = (String) probe.theDataSource.get(Query.kOid, "count " + PowerFailed.kOid + " from 127.0.0.1").getValue();
            // Reply format: "OK!", then for each agent "address|event-oid:count".
            assertEquals("OK!127.0.0.1|" + PowerFailed.kOid + ":1", counted);
            // over two agents, each agent's section starts without a separator
            assertEquals(counted + "!127.0.0.2|" + PowerFailed.kOid + ":0", probe.theDataSource.get(Query.kOid,
                "count " + PowerFailed.kOid + " from 127.0.0.1,127.0.0.2").getValue());
        }
        finally
        {
            // The folder is shared with the profile manager's test, so this profile must not be
            // left behind.
            Files.deleteIfExists(Paths.get("ppf/default.ppf"));
            agentHost.destroy();
            probe.stopHost();
        }
    }
}
