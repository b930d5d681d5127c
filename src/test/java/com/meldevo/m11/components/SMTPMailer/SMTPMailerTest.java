/*
 * Starts a GreenMail SMTP server that requires authentication on a free loopback port, then starts
 * a host that runs only the SMTP mailer component. The mailer is configured through the probe's
 * data source, after which events are published to it. The mails are then read back from the
 * server and checked for recipients, subject, sender and body. The finally block stops the host
 * and then the server whether or not the checks pass.
 */
package com.meldevo.m11.components.SMTPMailer;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.EventText;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.SMTPMailer.*;
import java.util.Arrays;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;

/** E-mail on events: the SMTP mailer, started by the host, mails a registered event to each recipient through the configured server. */
class SMTPMailerTest
{
    @Test
    void mailsARegisteredEventToEachRecipientWithAuthenticationAndSkipsABadAddress() throws Exception
    {
        // dynamicPort lets GreenMail pick a free port, which is read back with getSmtp().getPort()
        // when the mailer's port is set.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        server.start();
        // Once authentication is required, the server accepts mail only after a login as mailer
        // with the password secret.
        server.getUserManager().setAuthRequired(true);
        server.setUser("ups@example.com", "mailer", "secret");
        HostProbe probe = HostProbe.startHost(SMTPMailerComponent.class.getName());
        try
        {
            // The settings are applied in the order given. Each RegisterUser set adds one
            // recipient, and every set, including the one for the malformed address, must report
            // success.
            for (Object[] setting : new Object[][] {
                    {SMTPMailHost.kOid, "127.0.0.1"}, {SMTPPort.kOid, server.getSmtp().getPort()},
                    {OriginatingAddress.kOid, "ups@example.com"}, {SmtpAuthenticationEnabled.kOid, "true"},
                    {SmtpServerUsername.kOid, "mailer"}, {SmtpServerPassword.kOid, "secret"},
                    {RegisterUser.kOid, "admin@example.com"}, {RegisterUser.kOid, "not an address@@"},
                    {RegisterUser.kOid, "operator@example.com"},
                    {RegisterForEvent.kOid, UtilityLineStatus.PowerFailed.getObjectId()}})
                assertTrue(probe.theDataSource.set((com.meldevo.m11.arch.ObjectId)setting[0], setting[1]).wasSuccessful(), setting[0].toString());
            // an event nobody registered sends nothing
            probe.publish(new Event(UtilityLineStatus.PowerRestored.getObjectId(), new EventText("Utility power failed")));
            probe.publish(new Event(UtilityLineStatus.PowerFailed.getObjectId(), new EventText("Utility power failed")));
            // Waiting for at least two messages, and then pausing before checking for exactly two,
            // lets a late extra mail show up and fail the count.
            assertTrue(HostProbe.waitFor(() -> server.getReceivedMessages().length >= 2));
            Thread.sleep(500);
            MimeMessage[] mails = server.getReceivedMessages();
            assertEquals(2, mails.length);
            // one copy in each recipient's mailbox; the bad address is left out, not thrown
            assertEquals("[admin@example.com, operator@example.com]", Arrays.toString(mails[0].getAllRecipients()));
            assertTrue(mails[0].getSubject().endsWith("Utility power failed"), mails[0].getSubject());
            assertEquals("ups@example.com", mails[0].getFrom()[0].toString());
            // The body opens with a fixed line ending in a space and CRLF, followed by the event's
            // text.
            assertTrue(((String) mails[0].getContent()).startsWith("The UPS agent has detected the following event: \r\nUtility power failed"));
            // the agent's mailer serves no test mail: that id is refused, not taken as the authentication flag
            assertThrows(InvalidObjectIdException.class, () -> probe.theDataSource.set(TestEmail.kOid, "admin@example.com"));
            // Reading the flag back shows that the refused set left the authentication setting
            // unchanged.
            assertEquals("true", probe.theDataSource.get(SmtpAuthenticationEnabled.kOid).getValue());
        }
        finally
        {
            probe.stopHost();
            server.stop();
        }
    }
}
