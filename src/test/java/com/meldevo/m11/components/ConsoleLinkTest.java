package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ConsoleTransport;
import com.meldevo.m11.ds.Consolidator.ConsoleHandshakeResult;
import com.meldevo.m11.ds.Consolidator.ProductVersion;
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
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The console link, started by the agent host on a copy of run-picard (its key store commkey, the user of the Security
 * component), takes a console on its port through the tree's own smart secure client: the console that knows the
 * user's password gets the handshake, a status value of the bus and a setting set on the bus; a wrong handshake key
 * is refused with a security error, and a client with a wrong password can't authenticate the link's certificate.
 */
class ConsoleLinkTest
{
    static final int kPort = 2260;

    static String hash(String aText)
    {
        MD5 md5 = new MD5();
        md5.Update(aText);
        return md5.asHex();
    }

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

    static ConsoleTransport handshake(String aKey)
    {
        ConsoleTransport t = transport(6, ProductVersion.kOid, "console 1.0");
        t.setSecured(true);
        t.setSecurityString(aKey);
        return t;
    }

    @Test
    void aConsoleWithTheUsersKeyIsAnsweredFromTheBusAndAWrongKeyIsRefused() throws Exception
    {
        try (ServerSocket probe = new ServerSocket(kPort))
        {
        }
        catch (IOException e)
        {
            Assumptions.abort("the console port " + kPort + " is taken on this machine");
        }
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Files.copy(run.resolve("commkey"), Paths.get("commkey"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>",
            "<Security><String><Name>Username</Name><Value>admin</Value></String></Security></M11Cfg>"));
        Files.writeString(Paths.get("pcssconfig.ini"), "[Security]\nPassword = s3cret\n");
        Files.writeString(Paths.get("comps.m11"), BusValues.class.getName() + "\ncom.meldevo.m11.components.Security.Security\n"
            + "com.meldevo.m11.components.ConsoleCommunication.ConsoleCommunicationComponent\n" + HostProbe.class.getName() + "\n");
        BusValues.theValues.put(ModelName.kOid, "Smart-UPS 1500");
        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        // the link listens once the port can't be bound here (a test connection would take the one verifier of this address)
        assertTrue(HostProbe.waitFor(() -> { try (ServerSocket s = new ServerSocket(kPort)) { return false; } catch (IOException e) { return true; } }));
        try
        {
            // the password went from the settings file into m11.cfg, sealed
            assertFalse(Files.readString(Paths.get("pcssconfig.ini")).contains("s3cret"));
            assertFalse(Files.readString(Paths.get("m11.cfg")).contains("s3cret"));

            SmartSecureSocketFactory console = new SmartSecureSocketFactory("s3cret", false);
            try (Socket s = console.createSocket("127.0.0.1", kPort))
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                send(s, handshake(hash("admin" + "s3cret")));
                ConsoleTransport answer = read(in);
                assertEquals(7, answer.getRequestType());
                assertEquals(ConsoleHandshakeResult.kConnected.toString(), ((AgentRequest) answer.getRequestList().get(1)).getValue());

                send(s, transport(1, ModelName.kOid, null));
                answer = read(in);
                assertEquals(4, answer.getRequestType());
                assertEquals("Smart-UPS 1500", ((AgentRequest) answer.getRequestList().get(0)).getValue());

                send(s, transport(2, ModelName.kOid, "UPS room 1"));
                answer = read(in);
                assertEquals(5, answer.getRequestType());
                assertNull(((AgentRequest) answer.getRequestList().get(0)).getException());
                assertEquals("UPS room 1", BusValues.theValues.get(ModelName.kOid));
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
                assertNull(read(in));
            }

            Thread.sleep(1500);
            // a console with another password can't authenticate the link's certificate
            assertThrows(IOException.class, () -> new SmartSecureSocketFactory("guess", false).createSocket("127.0.0.1", kPort));
        }
        finally
        {
            HostProbe.theInstance.stopHost();
        }
    }
}
