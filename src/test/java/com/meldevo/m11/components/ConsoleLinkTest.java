package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.ConsolidatorApplication;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ConsoleTransport;
import com.meldevo.m11.ds.Consolidator.ConsoleHandshakeResult;
import com.meldevo.m11.ds.Consolidator.ProductVersion;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.GUIUpdateAvailable;
import com.meldevo.m11.ds.powersource.communication.serial.ProtocolType;
import com.meldevo.m11.ds.services.AutoUpdate.CheckNow;
import com.meldevo.m11.ds.services.QueryServer.Query;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.ds.services.Security.tcp.APCSecurityManager;
import com.meldevo.m11.ds.services.Security.tcp.SessionID;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.services.Security.tcp.GeneralSecurityError;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.GeneralSecurityException;
import com.meldevo.m11.util.MD5;
import com.meldevo.util.SmartSecureSockets.SmartSecureSocketFactory;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
 * The console links, started by the server host on a copy of run-consolidator (the key store commkey, the user of the Security
 * component). The console link takes a console on its port through the tree's own smart secure client: the console
 * that knows the user's password gets the handshake, a status value of the bus and a setting set on the bus; a wrong
 * handshake key is refused with a security error, and a client with a wrong password can't authenticate the link's
 * certificate. The legacy link does the same on its plain port with the old protocol's signed transports.
 */
class ConsoleLinkTest
{
    /**
     * Fixed ports the links listen on; they are not set here, so the test checks first that they
     * are free.
     */
    static final int kPort = 2260;
    static final int kLegacyPort = 2160;
    static boolean thePortFree;
    static boolean theLegacyPortFree;

    /**
     * Hex MD5 of the text; the handshake key is hash("admin" + password).
     */
    static String hash(String aText)
    {
        MD5 md5 = new MD5();
        md5.Update(aText);
        return md5.asHex();
    }

    /**
     * One transport per line.
     */
    static void send(Socket aSocket, ConsoleTransport aTransport) throws IOException
    {
        aSocket.getOutputStream().write((aTransport.getProtocolString() + "\n").getBytes());
        aSocket.getOutputStream().flush();
    }

    /** The next transport of the link that is no ping (11) or event (8), or null at the end of the stream. */
    static ConsoleTransport read(BufferedReader aReader) throws Exception
    {
        for (String line; (line = aReader.readLine()) != null; )
        {
            ConsoleTransport t = new ConsoleTransport(line);
            if (t.getRequestType() != 11 && t.getRequestType() != 8) return t;
        }
        return null;
    }

    /**
     * One request per transport, with console request id "7".
     */
    static ConsoleTransport transport(int aType, ObjectId anOid, Object aValue)
    {
        ConsoleTransport t = new ConsoleTransport();
        t.setRequestType(aType);
        t.setConsoleRequestID("7");
        AgentRequest r = new AgentRequest();
        r.setObjectId(anOid);
        r.setValue(aValue);
        t.addRequest(r);
        return t;
    }

    /**
     * Type 6 with the console's version, secured with the given key.
     */
    static ConsoleTransport handshake(String aKey)
    {
        ConsoleTransport t = transport(6, ProductVersion.kOid, "console 1.0");
        t.setSecured(true);
        t.setSecurityString(aKey);
        return t;
    }

    /**
     * True when this process can't bind the port, because it is either taken elsewhere or the link
     * listens on it.
     */
    static boolean bound(int aPort)
    {
        try (ServerSocket s = new ServerSocket(aPort))
        {
            return false;
        }
        catch (IOException e)
        {
            return true;
        }
    }

    @BeforeAll
    static void startAgent() throws Exception
    {
        // a port another program holds on this machine skips the test of its link
        thePortFree = !bound(kPort);
        theLegacyPortFree = !bound(kLegacyPort);
        // The class is skipped only when both ports are taken; each test checks its own port.
        Assumptions.assumeTrue(thePortFree || theLegacyPortFree, "the console ports are taken on this machine");
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-consolidator");
        Files.copy(run.resolve("commkey"), Paths.get("commkey"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(run.resolve("m11.cfg"), Paths.get("m11.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Paths.get("pcssconfig.ini"), "[Security]\nPassword = s3cret\n");
        Files.writeString(Paths.get("comps.m11"), BusValues.class.getName() + "\ncom.meldevo.m11.components.Security.Security\n"
            + "com.meldevo.m11.components.ConsoleCommunication.ConsoleCommunicationComponent\n"
            + "com.meldevo.m11.components.LegacyConsoleCommunication.ConsoleCommunicationComponent\n"
            + "com.meldevo.m11.components.QueryServer.QueryServer\n" + HostProbe.class.getName() + "\n");
        Files.deleteIfExists(Paths.get("data.dat"));
        // Set before the host starts, so it is there from the first get.
        BusValues.theValues.put(ModelName.kOid, "Smart-UPS 1500");
        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> ConsolidatorApplication.main(new String[] {"xml"}), "server");
        host.setDaemon(true);
        host.start();
        // the links listen once their ports can't be bound here (a test connection would take the one verifier of this address)
        assertTrue(HostProbe.waitFor(() -> bound(kPort) && bound(kLegacyPort)));
        Thread.sleep(500);
    }

    @AfterAll
    static void stopAgent() throws Exception
    {
        // Guards against the assumption having skipped the class before any host started.
        if (HostProbe.theInstance != null) HostProbe.theInstance.stopHost();
    }

    @Test
    void aConsoleWithTheUsersKeyIsAnsweredFromTheBusAndAWrongKeyIsRefused() throws Exception
    {
        Assumptions.assumeTrue(thePortFree, "the console port is taken on this machine");
        {
            // the password went from the settings file into m11.cfg, sealed
            assertFalse(Files.readString(Paths.get("pcssconfig.ini")).contains("s3cret"));
            assertFalse(Files.readString(Paths.get("m11.cfg")).contains("s3cret"));

            SmartSecureSocketFactory console = new SmartSecureSocketFactory("s3cret", false);
            try (Socket s = console.createSocket("127.0.0.1", kPort))
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // hash("admin" + "s3cret") is the key of the user in pcssconfig.ini.
                send(s, handshake(hash("admin" + "s3cret")));
                ConsoleTransport answer = read(in);
                // The handshake answer is type 7, with the result at index 1.
                assertEquals(7, answer.getRequestType());
                assertEquals(ConsoleHandshakeResult.kConnected.toString(), ((AgentRequest) answer.getRequestList().get(1)).getValue());

                // A get (1) is answered with type 4, and a set (2) with type 5.
                send(s, transport(1, ModelName.kOid, null));
                answer = read(in);
                assertEquals(4, answer.getRequestType());
                assertEquals("Smart-UPS 1500", ((AgentRequest) answer.getRequestList().get(0)).getValue());

                send(s, transport(2, ModelName.kOid, "UPS room 1"));
                answer = read(in);
                assertEquals(5, answer.getRequestType());
                assertNull(((AgentRequest) answer.getRequestList().get(0)).getException());
                // The set went through the bus to BusValues.
                assertEquals("UPS room 1", BusValues.theValues.get(ModelName.kOid));

                // a query of the query server: the power failures it counted on the bus
                HostProbe.theInstance.publish(new com.meldevo.m11.arch.event.Event(PowerFailed.kOid, true));
                send(s, transport(1, Query.kOid, "count " + PowerFailed.kOid));
                answer = read(in);
                assertEquals("OK!*|" + PowerFailed.kOid + ":1", ((AgentRequest) answer.getRequestList().get(0)).getValue());
                // a chart of a data key that is not tracked gives the parse error reply
                send(s, transport(1, Query.kOid, "chart nosuchkey"));
                assertEquals("ERR!PARSE:General Error parsing query string", ((AgentRequest) read(in).getRequestList().get(0)).getValue());
            }

            // the link's acceptor of a verified connection still listens for up to a second, and closes a second
            // connection from the same address: a console reconnects after that
            Thread.sleep(1500);
            // the link's certificate is checked, but the handshake key is wrong: a security error, and the link closes
            try (Socket s = console.createSocket("127.0.0.1", kPort))
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                send(s, handshake(hash("admin" + "guess")));
                ConsoleTransport answer = read(in);
                AgentRequest error = (AgentRequest) answer.getRequestList().lastElement();
                assertEquals(GeneralSecurityError.kOid, error.getObjectId());
                assertTrue(error.getException() instanceof GeneralSecurityException);
                // null: the link has closed the stream.
                assertNull(read(in));
            }

            Thread.sleep(1500);
            // a console with another password can't authenticate the link's certificate
            assertThrows(IOException.class, () -> new SmartSecureSocketFactory("guess", false).createSocket("127.0.0.1", kPort));
        }
    }

    @Test
    void aScheduleWithAnEntryThatDoesNotParseIsReadAsAnErrorNotAsAnEmptySchedule() throws Exception
    {
        // as the link reads a console's set: the second entry's date is mistyped
        ConsoleTransport t = new ConsoleTransport(transport(2, ScheduleShutdown.kOid,
            "daily|01/02/2030 10:00:00|3600,weekly|01/09/2030 10:00|3600").getProtocolString());
        AgentRequest r = (AgentRequest) t.getRequestList().get(0);
        assertNull(r.getValue());
        assertTrue(r.getException() instanceof InvalidValueException);
    }

    /** A legacy transport of the console, signed as the old protocol does it when a key is given. */
    static com.meldevo.m11.components.LegacyConsoleCommunication.ConsoleTransport legacy(int aType, ObjectId anOid, Object aValue,
        APCSecurityManager aKey, long anId)
    {
        com.meldevo.m11.components.LegacyConsoleCommunication.ConsoleTransport t = new com.meldevo.m11.components.LegacyConsoleCommunication.ConsoleTransport();
        t.setRequestType(aType);
        t.setConsoleRequestID("9");
        AgentRequest r = new AgentRequest();
        r.setRequestType(aType);
        r.setObjectId(anOid);
        r.setValue(aValue);
        t.addRequest(r);
        if (aKey != null)
        {
            t.setSecured(true);
            t.setSecurityID(anId);
            t.setSecurityString(aKey.generateHash(t.getDataString(), anId));
        }
        return t;
    }

    /**
     * Returns the first transport of the given type and drops every other transport read before
     * it.
     */
    static com.meldevo.m11.components.LegacyConsoleCommunication.ConsoleTransport readLegacy(BufferedReader aReader, int aType) throws Exception
    {
        for (String line; (line = aReader.readLine()) != null; )
        {
            com.meldevo.m11.components.LegacyConsoleCommunication.ConsoleTransport t = new com.meldevo.m11.components.LegacyConsoleCommunication.ConsoleTransport(line);
            if (t.getRequestType() == aType) return t;
        }
        return null;
    }

    @Test
    void theLegacyLinkAnswersASignedConsoleAndRefusesAWrongKey() throws Exception
    {
        Assumptions.assumeTrue(theLegacyPortFree, "the legacy console port is taken on this machine");
        // the shared secret is the one the link's connection gives its security manager
        String secret = "SHARED_SECRET_PLACEHOLDER";
        try (Socket s = new Socket("127.0.0.1", kLegacyPort))
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // Secret, user and password, as the link's security manager checks them.
            APCSecurityManager key = new APCSecurityManager(secret, "admin", "s3cret");
            s.getOutputStream().write((legacy(6, ProductVersion.kOid, "console 1.0", key, 0).getProtocolString() + "\n").getBytes());
            com.meldevo.m11.components.LegacyConsoleCommunication.ConsoleTransport answer = readLegacy(in, 7);
            // Session id at index 0, handshake result at index 2.
            AgentRequest session = (AgentRequest) answer.getRequestList().get(0);
            assertEquals(SessionID.kOid, session.getObjectId());
            assertEquals(ConsoleHandshakeResult.kConnected.toString(), ((AgentRequest) answer.getRequestList().get(2)).getValue().toString());

            // the old console is told to update: a notice after the handshake; its requests get the link's own answers
            assertEquals(GUIUpdateAvailable.kOid, ((AgentRequest) readLegacy(in, 8).getRequestList().get(0)).getObjectId());
            // Unsigned, this get is answered with "1".
            s.getOutputStream().write((legacy(1, ProtocolType.kOid, null, null, 0).getProtocolString() + "\n").getBytes());
            assertEquals("1", ((AgentRequest) readLegacy(in, 4).getRequestList().get(0)).getValue());

            // a setting is signed with the session the link gave: "check now" answers unsuccessful and repeats the notice
            key.setSessionID(Long.parseLong(session.getValue().toString()));
            s.getOutputStream().write((legacy(2, CheckNow.kOid, "true", key, 1).getProtocolString() + "\n").getBytes());
            // readLegacy drops other types, so the notice (8) must be read before the set's answer
            // (5).
            assertEquals(GUIUpdateAvailable.kOid, ((AgentRequest) readLegacy(in, 8).getRequestList().get(0)).getObjectId());
            assertNotNull(((AgentRequest) readLegacy(in, 5).getRequestList().get(0)).getException());

            // a setting signed with an old id is refused, and the link closes
            s.getOutputStream().write((legacy(2, CheckNow.kOid, "true", key, 1).getProtocolString() + "\n").getBytes());
            assertEquals(GeneralSecurityError.kOid, ((AgentRequest) readLegacy(in, 2).getRequestList().lastElement()).getObjectId());
            assertNull(in.readLine());
        }
        try (Socket s = new Socket("127.0.0.1", kLegacyPort))
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            APCSecurityManager wrong = new APCSecurityManager(secret, "admin", "guess");
            s.getOutputStream().write((legacy(6, ProductVersion.kOid, "console 1.0", wrong, 0).getProtocolString() + "\n").getBytes());
            com.meldevo.m11.components.LegacyConsoleCommunication.ConsoleTransport answer = readLegacy(in, 7);
            AgentRequest error = (AgentRequest) answer.getRequestList().lastElement();
            assertEquals(GeneralSecurityError.kOid, error.getObjectId());
            assertNull(in.readLine());
        }
    }
}
