package com.meldevo.m11.components.webserver.servlets.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.eventlogger.EventLogger;
import com.meldevo.m11.components.shutdowner.Shutdowner;
import com.meldevo.m11.components.webserver.WebUi;
import com.meldevo.pcns.ServiceManager;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/**
 * With the remote shutdown event set to shut down, a request to /REST/remoteShutdown with the
 * stored user and password sets the event and the shutdowner runs the shutdown command; without
 * credentials, or with a wrong password, it is refused. /Heartbeat answers a logged-in page, and /REST/Certificates the user.
 */
class RemoteShutdownRESTTest
{
    @Test
    void remoteShutdownWithCredentialsStartsTheShutdownAndWithoutIsRefused() throws Exception
    {
        // Removed, so the wait below sees only this run's entries.
        Files.deleteIfExists(Paths.get("EventLog.txt"));
        // Inserted right after the [Events] header. A delay of 0 lets the command run without
        // waiting.
        WebUi ui = new WebUi(new String[] {"\\[Events\\]\n", "[Events]\nevent_RemoteShutdownEvent_enableShutdown = true\nevent_RemoteShutdownEvent_shutdownDelay = 0\n"},
            Shutdowner.class.getName(), EventLogger.class.getName());
        try
        {
            ServiceManager.getInstance().getAuthHelper().setPowerChuteUsername("webuser");
            ServiceManager.getInstance().getAuthHelper().setPowerChutePassword("Web-pass1");
            String form = "source=test&reason=maintenance&active=true";
            // Both a request with no credentials and one with a wrong password are answered 401.
            assertEquals(401, send("/REST/remoteShutdown", null, form, ui).statusCode());
            assertEquals(401, send("/REST/remoteShutdown", "webuser:wrong-pass", form, ui).statusCode());
            // commands.log must not exist when the test starts, or this check fails.
            assertFalse(Files.exists(Paths.get("commands.log")));

            HttpResponse<String> set = send("/REST/remoteShutdown", "webuser:Web-pass1", form, ui);
            assertEquals(200, set.statusCode());
            // The body is a JSON string, quotes included.
            assertEquals("\"Event set\"", set.body().trim());
            // waitFor polls until the shutdown command has been written to commands.log.
            assertTrue(HostProbe.waitFor(() -> read().contains("shutdown")), read());
            assertTrue(HostProbe.waitFor(() -> read("EventLog.txt").contains("Remote shutdown requested by test at ")), read("EventLog.txt"));
            // While the event is set, another request is answered "Already Set".
            assertEquals("\"Already Set\"", send("/REST/remoteShutdown", "webuser:Web-pass1", form, ui).body().trim());

            // The post carries no session yet, so the heartbeat is refused.
            assertEquals(401, ui.post("/Heartbeat").statusCode());
            ui.login("webuser", "Web-pass1");
            HttpResponse<String> beat = ui.post("/Heartbeat");
            assertEquals(200, beat.statusCode());
            assertTrue(beat.body().matches("(?s).*(da|boom).*"), beat.body());
            // No form, so this goes as a GET.
            HttpResponse<String> certs = send("/REST/Certificates?unverified=true", "webuser:Web-pass1", null, ui);
            assertEquals(200, certs.statusCode());
            assertTrue(certs.body().trim().startsWith("["), certs.body());
        }
        finally
        {
            ui.stop();
        }
    }

    private static String read()
    {
        return read("commands.log");
    }

    /**
     * A missing or unreadable file reads as empty, so the waits keep polling.
     */
    private static String read(String aFile)
    {
        try { return Files.readString(Paths.get(aFile)); }
        catch (java.io.IOException e) { return ""; }
    }

    /** A GET, or a form POST when there is a body, with basic authentication when credentials are given. */
    private static HttpResponse<String> send(String aPath, String aCredentials, String aForm, WebUi aUi) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(aUi.theBase + aPath));
        // getBytes uses the platform charset, which is fine for these ASCII credentials.
        if (aCredentials != null) request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(aCredentials.getBytes()));
        if (aForm != null) request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(aForm));
        return aUi.send(request.build());
    }
}
