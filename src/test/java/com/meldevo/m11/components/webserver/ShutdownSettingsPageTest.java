package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.pcns.ServiceManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/**
 * The shutdown settings page reads the UPS turn-off choice over the data bus and the shutdown
 * command file from the ini, and saves what is posted; the next load shows it. The advanced
 * shutdown page is there only in the advanced mode.
 */
class ShutdownSettingsPageTest
{
    @Test
    void theShutdownSettingsAreReadAndSaved() throws Exception
    {
        WebHost web = new WebHost("com.meldevo.m11.components.omaha.OmahaComponent", "com.meldevo.m11.components.shutdowner.Shutdowner");
        try
        {
            web.login(WebHost.kUser, WebHost.kPassword);
            String page = web.get("/configureshutdownsettings").body();
            assertTrue(page.contains("id=\"TurnOffNone\" checked=\"checked\""), page);
            // command files are taken from the user files folder beside the working directory
            Path file = Files.createDirectories(Paths.get("..", "user_files")).resolve("shutdown.sh").toAbsolutePath().normalize();
            Files.writeString(file, "#!/bin/sh\n");
            file.toFile().setExecutable(true);
            String command = file.toString();
            assertEquals(302, web.post("/configureshutdownsettings", page,
                "TurnOff=TurnOffUPS&cmdFilePath=" + command + "&CmdFileDuration=30&notifyInterval=0&activeAcc=0").statusCode());

            page = web.get("/configureshutdownsettings").body();
            assertTrue(page.contains("id=\"TurnOffUPS\" checked=\"checked\""), page);
            assertTrue(page.contains("value=\"" + command + "\""));
            assertTrue(page.contains("name=\"CmdFileDuration\" size=\"8\" type=\"text\" class=\"text ui-corner-all\" autocomplete=\"off\" value=\"30\""));
            assertEquals(command, ServiceManager.getInstance().getConfigurationManager().getString("Shutdown", "shutdownCommandFile"));
            assertEquals(404, web.get("/advancedshutdown").statusCode());
        }
        finally
        {
            web.stop();
        }
    }
}
