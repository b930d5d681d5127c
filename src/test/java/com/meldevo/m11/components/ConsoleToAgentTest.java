package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.ConsolidatorApplication;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ConsoleTransport;
import com.meldevo.m11.ds.Consolidator.ConsoleHandshakeResult;
import com.meldevo.m11.ds.Consolidator.Servers.Config.AddManagedServer;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.services.AAOL.AAOLContextID;
import com.meldevo.m11.ds.services.eventLoggingGroup.LogFileMaximumSize;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.util.SmartSecureSockets.SmartSecureSocketFactory;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A console on the server's console link asks an agent (in a JVM of its own, its ALI side on loopback) through the
 * agent link: a range of the agent's data log and of its event log, the event log's count and its size saved in
 * m11.cfg, and a set of the AAOL context id, after which the agent still answers.
 */
class ConsoleToAgentTest
{
    static Process theAgent;
    static Socket theConsole;
    static BufferedReader theIn;

    @BeforeAll
    static void startAgentAndServer() throws Exception
    {
        // The console port is fixed, so the test is skipped, not failed, when something else on
        // this machine already holds it.
        Assumptions.assumeFalse(ConsoleLinkTest.bound(ConsoleLinkTest.kPort), "the console port is taken on this machine");
        int port;
        // Binding port 0 and closing the socket yields a free port number; the agent's ALI
        // listener and the server's agent link both get this same number below.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Path server = run.resolveSibling("run-consolidator");
        Path agent = Files.createDirectories(Paths.get("agent35"));
        // The data files are removed so the data log's count and range hold only samples this
        // agent writes.
        for (String f : new String[] {"data.dat", "DataLog.txt"}) Files.deleteIfExists(agent.resolve(f));
        Files.deleteIfExists(Paths.get("data.dat"));
        // The agent's key comes from run-picard, and the server trusts it through
        // run-consolidator's commcert, copied below.
        Files.copy(run.resolve("commkey"), agent.resolve("commkey"), StandardCopyOption.REPLACE_EXISTING);
        // Agent and server get the same password; the console's handshake hash and the agent link
        // both depend on that.
        Files.writeString(agent.resolve("pcssconfig.ini"), "[Security]\nPassword = s3cret\n");
        // the agent's event log as its logger writes it, and the log's size alone saved in m11.cfg
        Files.writeString(agent.resolve("EventLog.txt"), "12/01/2026\t10:00:00\tPower failed\n12/01/2026\t10:05:00\tPower restored\n");
        // Inserted before the closing tag. SizeOfEventLog 500 is the value the event-log test
        // reads back, and the data log has one column, the model name.
        Files.writeString(agent.resolve("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>",
            "<AliCommunication><Integer><Name>ListenerPort</Name><Value>" + port + "</Value></Integer></AliCommunication>\n"
            + "<EventLogger><Integer><Name>SizeOfEventLog</Name><Value>500</Value></Integer></EventLogger>\n"
            + "<DataLogger><String><Name>LogFileLocation</Name><Value>DataLog.txt</Value></String>"
            + "<Vector><Name>ColumnsTitle</Name><Value><String><Value>Model</Value></String></Value></Vector>"
            + "<Vector><Name>ColumnsOid</Name><Value><ObjectId><Value>" + ModelName.kOid + "</Value></ObjectId></Value></Vector>"
            + "<Integer><Name>SampleRate</Name><Value>300</Value></Integer>"
            + "<Boolean><Name>EnableLogging</Name><Value>true</Value></Boolean></DataLogger></M11Cfg>"));
        // One class name per line; UpsValues supplies the model name that the data log records and
        // the last test reads.
        Files.writeString(agent.resolve("comps.m11"), PicardLogsDataLoggerTest.UpsValues.class.getName()
            + "\ncom.meldevo.m11.components.Security.Security\ncom.meldevo.m11.components.AliCommunication.Ali\n"
            + "com.meldevo.m11.components.DataLogger.DataLogger\ncom.meldevo.m11.components.EventLogger.EventLogger\n"
            + "com.meldevo.m11.components.AAOL.AAOLComponent\n" + HostProbe.class.getName() + "\n");
        // The agent runs in a JVM of its own with this test's classpath, in agent35 so its
        // relative file names resolve there. Its output goes to agent.log.
        theAgent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), AgentLinkTest.Agent.class.getName()).directory(agent.toFile())
            .redirectErrorStream(true).redirectOutput(agent.resolve("agent.log").toFile()).start();

        // the server: its console link's key store, the trust store of the agent's certificate, the default profile
        Files.copy(server.resolve("commkey"), Paths.get("commkey"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(server.resolve("commcert"), Paths.get("commcert"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(Paths.get("ppf"));
        // The ProfileManager component loads its default profile from ppf.
        Files.copy(server.resolve("ppf/default.ppf"), Paths.get("ppf/default.ppf"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Paths.get("pcssconfig.ini"), "[Security]\nPassword = s3cret\n");
        // CommunicationPort must equal the agent's ListenerPort, or the server never reaches the
        // agent.
        Files.writeString(Paths.get("m11.cfg"), Files.readString(server.resolve("m11.cfg")).replace("</M11Cfg>",
            "<AgentCommunication><Integer><Name>CommunicationPort</Name><Value>" + port + "</Value></Integer></AgentCommunication></M11Cfg>"));
        Files.writeString(Paths.get("comps.m11"), BusValues.class.getName() + "\ncom.meldevo.m11.components.Security.Security\n"
            + "com.meldevo.m11.components.ProfileManager.ProfileManager\n"
            + "com.meldevo.m11.components.AgentCommunication.AgentCommunicationComponent\n"
            + "com.meldevo.m11.components.ConsoleCommunication.ConsoleCommunicationComponent\n" + HostProbe.class.getName() + "\n");
        // This is the product version that BusValues hands to the server host.
        BusValues.theValues.put(com.meldevo.m11.ds.Consolidator.ProductVersion.kOid, "9.0");
        System.setProperty("picard.main.thread", "blocking");
        // Cleared so the wait below sees this test's host and not one left by an earlier test in
        // the same JVM.
        HostProbe.theInstance = null;
        Thread host = new Thread(() -> ConsolidatorApplication.main(new String[] {"xml"}), "server");
        // Daemon, so a host that never returns from main does not keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        assertTrue(HostProbe.waitFor(() -> ConsoleLinkTest.bound(ConsoleLinkTest.kPort)));
        Thread.sleep(1000);

        theConsole = new SmartSecureSocketFactory("s3cret", false).createSocket("127.0.0.1", ConsoleLinkTest.kPort);
        // an answer that does not come fails the test instead of holding it
        theConsole.setSoTimeout(60000);
        theIn = new BufferedReader(new InputStreamReader(theConsole.getInputStream()));
        // The handshake carries the hash of the user name followed by the password. Entry 1 of the
        // answer holds the connection result.
        ConsoleLinkTest.send(theConsole, ConsoleLinkTest.handshake(ConsoleLinkTest.hash("admin" + "s3cret")));
        assertEquals(ConsoleHandshakeResult.kConnected.toString(), answer(ConsoleLinkTest.read(theIn), 1).getValue());
        // the console adds the agent once its ALI side listens; the set is answered when the agent is linked
        final int aliPort = port;
        assertTrue(HostProbe.waitFor(() -> ConsoleLinkTest.bound(aliPort)));
        ConsoleLinkTest.send(theConsole, ConsoleLinkTest.transport(2, AddManagedServer.kOid, "127.0.0.1"));
        assertNull(answer(ConsoleLinkTest.read(theIn), 0).getException(), "the agent was not added");
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (theConsole != null) theConsole.close();
        if (theAgent != null) theAgent.destroy();
        if (HostProbe.theInstance != null) HostProbe.theInstance.stopHost();
    }

    /**
     * Only the request at the given index is read; a ClassCastException here means the answer
     * holds some other type.
     */
    static AgentRequest answer(ConsoleTransport aTransport, int anIndex)
    {
        return (AgentRequest) aTransport.getRequestList().get(anIndex);
    }

    /** The agent's answer to a get or set through the server. */
    static AgentRequest ask(int aType, ObjectId anOid, Object aValue) throws Exception
    {
        ConsoleTransport t = ConsoleLinkTest.transport(aType, anOid, aValue);
        // The destination address sends the request on through the server to the agent at
        // 127.0.0.1.
        t.setDestinationAddress(InetAddress.getByName("127.0.0.1"));
        ConsoleLinkTest.send(theConsole, t);
        return answer(ConsoleLinkTest.read(theIn), 0);
    }

    @Test
    void theConsoleReadsARangeOfTheAgentsDataLog() throws Exception
    {
        // Polls the data log's count every 300 ms for up to 20 s until it reaches 2. When time
        // runs out, the range check below fails instead.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
            && Integer.parseInt(ask(1, com.meldevo.m11.ds.services.dataLoggingGroup.Count.kOid, null).getValue().toString()) < 2; )
            Thread.sleep(300);
        AgentRequest range = ask(1, com.meldevo.m11.ds.services.dataLoggingGroup.GetRange.kOid, "0,2");
        assertNull(range.getException());
        // Exactly two entries are expected, each a date, a time and the model name separated by
        // tabs, with each entry ending in a semicolon.
        assertTrue(range.getValue().toString().matches("(\\d\\d/\\d\\d/\\d{4}\t\\d\\d:\\d\\d:\\d\\d\tSmart-UPS 750\t;){2}"),
            range.getValue().toString());
    }

    @Test
    void theConsoleReadsTheAgentsEventLogItsCountAndItsSavedSize() throws Exception
    {
        assertEquals("2", ask(1, com.meldevo.m11.ds.services.eventLoggingGroup.Count.kOid, null).getValue().toString());
        // "0,2,DESC" gives the newest entry first, so the second line of EventLog.txt comes first.
        assertEquals("12/01/2026\t10:05:00\tPower restored;12/01/2026\t10:00:00\tPower failed;",
            ask(1, com.meldevo.m11.ds.services.eventLoggingGroup.GetRange.kOid, "0,2,DESC").getValue());
        // This is the 500 written into the agent's m11.cfg.
        assertEquals("500", ask(1, LogFileMaximumSize.kOid, null).getValue().toString());
    }

    @Test
    void aSetOfTheAAOLContextIdIsAnsweredAndTheAgentStillAnswers() throws Exception
    {
        assertNull(ask(2, AAOLContextID.kOid, "4711").getException());
        assertEquals("4711", ask(1, AAOLContextID.kOid, null).getValue().toString());
        // A plain get after the set shows that the agent link still works.
        assertEquals("Smart-UPS 750", ask(1, ModelName.kOid, null).getValue());
    }
}
