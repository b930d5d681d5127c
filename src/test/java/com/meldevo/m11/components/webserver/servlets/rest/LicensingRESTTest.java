package com.meldevo.m11.components.webserver.servlets.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.webserver.WebUi;
import com.meldevo.pcns.ServiceManager;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * With the licence server stand-in refusing, the licensing page and its REST answers show the
 * product not licensed, and an offline activation with a response file that is none is refused.
 */
class LicensingRESTTest
{
    @Test
    void licensingShowsNotLicensedAndOfflineActivationRefusesABadFile() throws Exception
    {
        // No edits: HTTPS with the run folder's settings.
        WebUi ui = new WebUi(new String[0]);
        try
        {
            // Set after the host has started, on the shared auth helper, and before the login.
            ServiceManager.getInstance().getAuthHelper().setPowerChuteUsername("webuser");
            ServiceManager.getInstance().getAuthHelper().setPowerChutePassword("Web-pass1");
            ui.login("webuser", "Web-pass1");
            // not licensed: the page offers to activate a new licence instead of the licence's details
            HttpResponse<String> page = ui.get("/licensing");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("id=\"renewalDiv\"") && page.body().contains("id=\"activateLicenseButton\""), page.body());
            assertFalse(page.body().contains("MISSING RESOURCE STRING"), page.body());
            assertFalse(new JSONObject(ui.get("/REST/licensing/license").body()).getBoolean("isActivated"));
            // The feature name is empty while nothing is licensed.
            assertEquals("", new JSONObject(ui.get("/REST/licensing/details").body()).getString("featureName"));

            // Sent with basic authentication for the same user.
            HttpResponse<String> offline = ui.send(HttpRequest.newBuilder(URI.create(ui.theBase + "/REST/licensing/offline"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("webuser:Web-pass1".getBytes()))
                .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofString("not a response file")).build());
            // A bad file is answered 200 with isActivated false, not with an error status.
            assertEquals(200, offline.statusCode());
            assertFalse(new JSONObject(offline.body()).getBoolean("isActivated"));
            // The refused activation leaves the licence state unchanged.
            assertFalse(new JSONObject(ui.get("/REST/licensing/license").body()).getBoolean("isActivated"));
        }
        finally
        {
            ui.stop();
        }
    }
}
