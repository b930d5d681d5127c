package com.meldevo.m11.components.ServerSMTPMailer;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.EventText;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.SMTPMailer.*;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;

/** The server's e-mail on events: the server mailer, started by the host, mails a registered event to each recipient. */
class ServerSMTPMailerTest
{
    @Test
    void mailsARegisteredEventToEachRecipientAndRefusesABadAddress() throws Exception
    {
        // Port 0 with dynamicPort lets GreenMail take a free port, so the real port can only be
        // read after start().
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        server.start();
        // Set before startHost, so the port is already in place when the mailer component comes
        // up.
        System.setProperty("mail.smtp.port", String.valueOf(server.getSmtp().getPort()));
        HostProbe probe = HostProbe.startHost(ServerSMTPMailerComponent.class.getName());
        try
        {
            assertTrue(probe.theDataSource.set(SMTPMailHost.kOid, "127.0.0.1").wasSuccessful());
            assertTrue(probe.theDataSource.set(OriginatingAddress.kOid, "server@example.com").wasSuccessful());
            assertTrue(probe.theDataSource.set(RegisterUser.kOid, "admin@example.com").wasSuccessful());
            // The bad address is refused and must not join the list: the recipients checked below
            // are exactly the two good ones.
            assertFalse(probe.theDataSource.set(RegisterUser.kOid, "not an address@@").wasSuccessful());
            assertTrue(probe.theDataSource.set(RegisterUser.kOid, "operator@example.com").wasSuccessful());
            assertTrue(probe.theDataSource.set(RegisterForEvent.kOid, UtilityLineStatus.PowerFailed.getObjectId()).wasSuccessful());
            // Only PowerFailed is registered, so this event sends nothing. It carries the same
            // text, so only the count of two below tells the two events apart.
            probe.publish(new Event(UtilityLineStatus.PowerRestored.getObjectId(), new EventText("Utility power failed")));
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new EventText("Utility power failed")));
            // GreenMail keeps one message per recipient, so one mail to two recipients counts as
            // 2.
            assertTrue(HostProbe.waitFor(() -> server.getReceivedMessages().length >= 2));
            // Gives an unwanted third message time to arrive, so the count of exactly 2 means
            // something.
            Thread.sleep(500);
            MimeMessage[] mails = server.getReceivedMessages();
            assertEquals(2, mails.length);
            assertEquals("[admin@example.com, operator@example.com]", Arrays.toString(mails[0].getAllRecipients()));
            assertTrue(mails[0].getSubject().endsWith("Utility power failed"), mails[0].getSubject());
            assertEquals("server@example.com", mails[0].getFrom()[0].toString());
            // The body separates its lines with CRLF.
            assertTrue(((String) mails[0].getContent()).contains("has detected the following event: \r\nUtility power failed"));
        }
        finally
        {
            probe.stopHost();
            server.stop();
        }
    }

    @Test
    void aMailTheServerRefusesAfterItsTextIsSentOnceMore() throws Exception
    {
        // a mail server that takes the recipients, then refuses each mail after its text
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Written on the server thread and read by the test thread.
        AtomicInteger refused = new AtomicInteger();
        Thread server = new Thread(() -> {
            // Loops over connections, so a resend on a fresh connection is still answered.
            while (true) try (Socket s = listener.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintStream out = new PrintStream(s.getOutputStream(), true);
                out.print("220 ready\r\n");
                for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); )
                    if (!line.startsWith("DATA")) out.print("250 ok\r\n");
                    else
                    {
                        out.print("354 go on\r\n");
                        // Reads and drops the message text up to the lone "." that ends it.
                        for (String text; (text = in.readLine()) != null && !text.equals("."); ) ;
                        refused.incrementAndGet();
                        out.print("554 refused\r\n");
                    }
            }
            catch (Exception e) { if (listener.isClosed()) return; }
        });
        // Daemon, so a thread left blocked in accept() cannot keep the JVM alive.
        server.setDaemon(true);
        server.start();
        System.setProperty("mail.smtp.port", String.valueOf(listener.getLocalPort()));
        HostProbe probe = HostProbe.startHost(ServerSMTPMailerComponent.class.getName());
        try
        {
            probe.theDataSource.set(SMTPMailHost.kOid, "127.0.0.1");
            probe.theDataSource.set(OriginatingAddress.kOid, "server@example.com");
            probe.theDataSource.set(RegisterUser.kOid, "admin@example.com");
            probe.theDataSource.set(RegisterForEvent.kOid, UtilityLineStatus.PowerFailed.getObjectId());
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new EventText("Utility power failed")));
            // One event to one recipient is refused twice: the mail is sent once more after the
            // refusal and no further.
            assertTrue(HostProbe.waitFor(() -> refused.get() >= 2));
            // Leaves time for a third attempt to show up before the count is checked.
            Thread.sleep(1500);
            assertEquals(2, refused.get());
        }
        finally
        {
            probe.stopHost();
            listener.close();
        }
    }
}
