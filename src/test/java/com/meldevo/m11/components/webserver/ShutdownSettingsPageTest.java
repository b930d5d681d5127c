package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The shutdown settings page reads the UPS turn-off choice over the data bus and the shutdown
 * command file from the ini, and saves what is posted; the next load shows it. The advanced
 * shutdown page, there only in the advanced mode, does the same for each UPS setup of the ini.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShutdownSettingsPageTest
{
    /**
     * Static so that both ordered tests share one host and one logged-in session.
     */
    static WebHost web;
    static String command;

    @BeforeAll
    static void start() throws Exception
    {
        web = new WebHost("com.meldevo.m11.components.omaha.OmahaComponent", "com.meldevo.m11.components.shutdowner.Shutdowner");
        web.login(WebHost.kUser, WebHost.kPassword);
        // command files are taken from the user files folder beside the working directory
        Path file = Files.createDirectories(Paths.get("..", "user_files")).resolve("shutdown.sh").toAbsolutePath().normalize();
        // A real shell script with the execute bit set, so the path posted below names a runnable
        // file.
        Files.writeString(file, "#!/bin/sh\n");
        file.toFile().setExecutable(true);
        // Kept absolute and normalized, because the check against the ini value below compares
        // this exact string.
        command = file.toString();
    }

    @AfterAll
    static void stop() throws Exception { web.stop(); }

    @Test
    @Order(1)
    void theShutdownSettingsAreReadAndSaved() throws Exception
    {
        String page = web.get("/configureshutdownsettings").body();
        assertTrue(page.contains("id=\"TurnOffNone\" checked=\"checked\""), page);
        // The advanced page answers 404 until the mode is "advanced", which the second test sets,
        // so this test must run first.
        assertEquals(404, web.get("/advancedshutdown").statusCode());
        // A 302 answer means the form was taken. The command path goes into the form unencoded.
        assertEquals(302, web.post("/configureshutdownsettings", page,
            "TurnOff=TurnOffUPS&cmdFilePath=" + command + "&CmdFileDuration=30&notifyInterval=0&activeAcc=0").statusCode());

        page = web.get("/configureshutdownsettings").body();
        assertTrue(page.contains("id=\"TurnOffUPS\" checked=\"checked\""), page);
        assertTrue(page.contains("value=\"" + command + "\""));
        assertTrue(page.contains("name=\"CmdFileDuration\" size=\"8\" type=\"text\" class=\"text ui-corner-all\" autocomplete=\"off\" value=\"30\""));
        // Read back from the configuration as well as the page, so the value is known to reach the
        // ini's [Shutdown] section.
        assertEquals(command, ServiceManager.getInstance().getConfigurationManager().getString("Shutdown", "shutdownCommandFile"));
    }

    @Test
    @Order(2)
    void theAdvancedShutdownSettingsOfEachUpsSetupAreReadAndSaved() throws Exception
    {
        ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
        // Set straight in the configuration with no restart. The next GET of the advanced page
        // already renders the setup.
        config.setProperty("NetworkManagementCard", "mode", "advanced");
        config.setProperty("advanced_ups_setup_0", "setup_name", "Rack A");
        config.setProperty("advanced_ups_setup_0", "ip_addresses", "127.0.0.1");
        config.setProperty("advanced_ups_setup_0", "ups_required_for_load", 1);
        String page = web.get("/advancedshutdown").body();
        assertTrue(page.contains("Rack A"), page);
        // The per-setup fields carry the setup's index, here _0 for advanced_ups_setup_0.
        assertEquals(302, web.post("/advancedshutdown", page,
            "upsRequired=1&cmdFileEnabled_0=on&cmdFilePath_0=" + command + "&cmdFileDuration_0=20&activeAcc=0").statusCode());

        page = web.get("/advancedshutdown").body();
        assertTrue(page.contains("value=\"" + command + "\""), page);
        // The duration is stored as a number in the setup's own section, not in [Shutdown].
        assertEquals(20, config.getInt("advanced_ups_setup_0", "shutdownCommandFileDuration"));
    }
}
