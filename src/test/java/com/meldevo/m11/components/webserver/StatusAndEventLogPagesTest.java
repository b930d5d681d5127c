package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.HostProbe;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The home page shows what the data bus holds of the UPS behind the card stand-in: its address
 * and the state its events logged; the event log lists what the card's changes logged, and
 * export returns those lines as a file.
 */
class StatusAndEventLogPagesTest
{
    static WebHost web;

    @BeforeAll
    static void start() throws Exception
    {
        // The event logger is listed so that the card's events reach /AJAXLog.
        web = new WebHost("com.meldevo.m11.components.eventlogger.EventLogger", "com.meldevo.m11.components.omaha.OmahaComponent");
        web.login(WebHost.kUser, WebHost.kPassword);
    }

    @AfterAll
    static void stop() throws Exception { web.stop(); }

    @Test
    void theHomePageShowsTheUpsAndItsStateFromTheBus() throws Exception
    {
        String home = web.get("/index.html").body();
        // the UPS's card address, read over the bus, names the UPS menu's entry
        assertTrue(home.contains("/upsconfig?nmcip=127.0.0.1"), home);
        // The established entry is logged after the card connects, so this polls. The page only
        // supplies the form token.
        assertTrue(HostProbe.waitFor(() -> log(home).contains("Communication with the UPS established")));
        // the page of the hosts the UPS powers renders its list
        assertEquals(200, web.get("/ConnectedServers").statusCode());
    }

    @Test
    void theEventLogListsTheLoggedEventsAndExportsThemAsAFile() throws Exception
    {
        // Changes the card's state and sends it, so the event log gains an on-battery entry.
        web.card.getState().onBattery = true;
        web.card.sendStatus();
        String page = web.get("/eventlog").body();
        assertTrue(HostProbe.waitFor(() -> log(page).contains("on battery")));
        assertTrue(log(page).contains("Communication with the UPS established"));

        HttpResponse<String> export = web.post("/ExportLog", page, "x=1");
        assertEquals("attachment; filename=EventLog.txt", export.headers().firstValue("Content-Disposition").orElse(""));
        // Each exported line holds two leading tab-separated fields without spaces, then the event
        // text.
        assertTrue(export.body().lines().anyMatch(l -> l.matches("\\S+\t\\S+\t.*on battery.*")), export.body());
    }

    private static String log(String aPage)
    {
        // A failed post gives "" so waitFor retries. Only the first 50 entries are asked for.
        try { return web.post("/AJAXLog", aPage, "draw=1&start=0&length=50").body(); }
        catch (Exception e) { return ""; }
    }
}
