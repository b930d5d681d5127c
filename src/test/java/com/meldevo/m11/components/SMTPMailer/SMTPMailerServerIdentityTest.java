package com.meldevo.m11.components.SMTPMailer;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.EventText;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.SMTPMailer.*;
import org.junit.jupiter.api.Test;

/** The mailer's server identity setting (a class of its own: the mail worker, once stopped, stays stopped in its JVM). */
class SMTPMailerServerIdentityTest
{
    @Test
    void overSslTheServerIdentityCheckRefusesACertificateThatDoesNotNameTheHost() throws Exception
    {
        // the JVM trusts GreenMail's self-signed certificate, which names no host: only the identity check can refuse it
        java.nio.file.Path trust = java.nio.file.Files.createTempFile("greenmail", ".p12");
        // The trust store property needs a file path, so GreenMail's bundled store is copied out
        // of the jar.
        try (java.io.InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12"))
        {
            java.nio.file.Files.copy(in, trust, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Set before the mailer makes its first TLS connection, so the certificate itself is
        // trusted.
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Port 0 with a dynamic port: the mailer is pointed at whatever port the server gets.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtps").dynamicPort());
        server.start();
        HostProbe probe = HostProbe.startHost(SMTPMailerComponent.class.getName());
        try
        {
            for (Object[] setting : new Object[][] {
                    {SMTPMailHost.kOid, "127.0.0.1"}, {SMTPPort.kOid, server.getSmtps().getPort()}, {SMTPProtocol.kOid, 1},
                    {OriginatingAddress.kOid, "ups@example.com"}, {SmtpCheckServerIdentityEnabled.kOid, "true"},
                    {RegisterUser.kOid, "admin@example.com"}, {RegisterForEvent.kOid, UtilityLineStatus.PowerFailed.getObjectId()}})
                assertTrue(probe.theDataSource.set((com.meldevo.m11.arch.ObjectId)setting[0], setting[1]).wasSuccessful(), setting[0].toString());
            // The setting must read back as set before it is relied on.
            assertEquals("true", probe.theDataSource.get(SmtpCheckServerIdentityEnabled.kOid).getValue());
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new EventText("Utility power failed")));
            // With the identity check on, the connection is refused, so nothing arrives within the
            // fixed wait.
            Thread.sleep(2000);
            assertEquals(0, server.getReceivedMessages().length);
            // The same certificate with the check turned off at run time delivers one mail, so the
            // earlier refusal came only from the identity check.
            assertTrue(probe.theDataSource.set(SmtpCheckServerIdentityEnabled.kOid, "false").wasSuccessful());
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new EventText("Utility power failed")));
            assertTrue(HostProbe.waitFor(() -> server.getReceivedMessages().length == 1));
        }
        finally
        {
            probe.stopHost();
            server.stop();
        }
    }
}
