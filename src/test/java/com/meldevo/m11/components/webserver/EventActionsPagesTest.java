package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/**
 * The event configuration pages list Omaha's events with their actions; a changed action posted
 * from an event's dialog is saved through the data bus and shown at the next load of the list,
 * and a bad value is refused with the dialog's message.
 */
class EventActionsPagesTest
{
    /**
     * The OID posted with Event=PowerFailed in every dialog request and save below.
     */
    private static final String kPowerFailed = ".3.5.1.5.4.1";

    @Test
    void theListShowsEachActionAndAChangedActionIsSavedAndShown() throws Exception
    {
        WebHost web = new WebHost("com.meldevo.m11.components.Notifier.Notifier", "com.meldevo.m11.components.eventlogger.EventLogger",
            "com.meldevo.m11.components.commandfilerunner.CommandFileRunner",
            "com.meldevo.m11.components.runtimeverifier.RunTimeVerifier", "com.meldevo.m11.components.omaha.OmahaComponent",
            "com.meldevo.m11.components.shutdowner.Shutdowner");
        try
        {
            web.login(WebHost.kUser, WebHost.kPassword);
            String list = web.get("/selectevents").body();
            // Before any save, only logging is on for PowerFailed.
            assertTrue(mark(list, "PowerFailed.Log").contains("checkmark"), list);
            assertTrue(mark(list, "PowerFailed.Shutdown").contains("emptymark"));
            assertTrue(mark(list, "PowerFailed.RunCommandFile").contains("emptymark"));
            assertTrue(mark(list, "PowerFailed.NotifyUsers").contains("emptymark"));

            // shutdown after 45 s, a notice to all users, a command file from the user files
            // folder, and no more logging
            Path command = Files.createDirectories(Paths.get("..", "user_files")).resolve("onbattery.sh").toAbsolutePath().normalize();
            Files.writeString(command, "#!/bin/sh\n");
            // The result of setExecutable is not checked.
            command.toFile().setExecutable(true);
            save(web, "/cfgshutdown", "Shutdown", "Event=PowerFailed&Enable=on&Delay=45");
            save(web, "/cfgruncmdfile", "RunCommandFile", "Event=PowerFailed&Enable=on&Delay=5&cmdFilePath=" + command);
            save(web, "/cfgnotifyusers", "NotifyUsers", "Event=PowerFailed&Enable=on&Delay=10&Notify=NotifyAll&Interval=0");
            // Enable is left out, as an unchecked box is left out of a form, which turns logging
            // off.
            save(web, "/cfglogevent", "Log", "Event=PowerFailed");
            list = web.get("/selectevents").body();
            assertTrue(mark(list, "PowerFailed.Shutdown").contains("checkmark"), list);
            assertTrue(mark(list, "PowerFailed.RunCommandFile").contains("checkmark"));
            assertTrue(mark(list, "PowerFailed.Log").contains("emptymark"));
            assertTrue(mark(list, "PowerFailed.NotifyUsers").contains("checkmark"));
            // The reopened dialog shows the saved delay of 45.
            assertTrue(dialog(web, kPowerFailed, "Shutdown").contains("value=\"45\""));

            // a run time that is no number is refused with the dialog's message
            String refused = web.post("/cfgshutdown", dialog(web, ".3.5.1.6.3", "Shutdown"),
                "OID=.3.5.1.6.3&Action=Shutdown&Event=RunTimeRemaining&Enable=on&Delay=0&paramValue=soon").body();
            assertTrue(refused.contains("id=\"errorcontainer\""), refused);
            assertTrue(refused.contains("Invalid Param"));
        }
        finally
        {
            web.stop();
        }
    }

    private static void save(WebHost aWeb, String aPath, String anAction, String aForm) throws Exception
    {
        // the dialog's script posts its form with the event's OID and the action
        java.net.http.HttpResponse<String> saved = aWeb.post(aPath, dialog(aWeb, kPowerFailed, anAction),
            aForm + "&OID=" + kPowerFailed + "&Action=" + anAction);
        // 302 means the action was saved. On failure the body is shown.
        assertEquals(302, saved.statusCode(), saved.body());
    }

    /** The action cell of the list: its link and mark. */
    private static String mark(String aList, String anId)
    {
        int at = aList.indexOf("id=\"" + anId + "\"");
        // A missing id fails with the id as its message.
        assertTrue(at > 0, anId);
        // Ends at the cell's closing </a>, so both the link and the mark are included.
        return aList.substring(at, aList.indexOf("</a>", at));
    }

    /** The dialog of an event's action, as the list's script fetches it. */
    private static String dialog(WebHost aWeb, String anOid, String anAction) throws Exception
    {
        return aWeb.client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(aWeb.base + "/DisplayEventDetails"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(java.net.http.HttpRequest.BodyPublishers.ofString("OID=" + anOid + "&Action=" + anAction)).build(),
            java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }
}
