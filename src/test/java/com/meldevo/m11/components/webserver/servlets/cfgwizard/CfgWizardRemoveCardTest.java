package com.meldevo.m11.components.webserver.servlets.cfgwizard;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.webserver.WebUi;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import nmcstandin.NmcStandIn;
import org.junit.jupiter.api.Test;

/**
 * Running the wizard again on a setup of two cards and choosing a single UPS with one of them
 * removes the other card from the settings.
 */
class CfgWizardRemoveCardTest
{
    @Test
    void goingFromTwoCardsToOneRemovesTheSecond() throws Exception
    {
        NmcStandIn card = new NmcStandIn(InetAddress.getLoopbackAddress(), 0, false, 3052, "apc", "authPhrase1");
        card.start();
        // Redundant mode with a second address after the first gives the two-card setup.
        WebUi ui = new WebUi(new String[] {"ConfigComplete = true", "ConfigComplete = false", "mode = single", "mode = redundant",
            "IP_1 = 127.0.0.1\n", "IP_1 = 127.0.0.1\nIP_2 = 127.0.0.2\n"}, "com.meldevo.m11.components.powersourceproxy.PowerSourceProxy");
        try
        {
            // The second card must be in the settings before the wizard runs, or the final check
            // proves nothing.
            assertTrue(Files.readString(Paths.get("pcnsconfig.ini")).contains("IP_2 = 127.0.0.2"));
            Map<String, String> wanted = Map.of("User", "apc", "Pass", "Card-pass1", "AuthPhrase", "authPhrase1",
                "Port", String.valueOf(card.getHttpPort()), "UpsConfig", "1", "upsip", "127.0.0.1", "TurnOff", "TurnOffUPS");
            String name = "";
            // At most 12 pages, so a wizard that never reaches the final page fails the assert
            // below instead of looping.
            for (int n = 0; !name.equals("P99FinalPage") && n < 12; n++)
            {
                String page = ui.get("/cfgwizard").body();
                name = CfgWizardTest.pageName(page);
                if (name.equals("P08ConnectPage"))
                    for (int t = 0; t < 60 && !ui.post("/AJAXApplyStatus").body().matches("(?s).*StatusLog(Success|Failure).*"); t++) Thread.sleep(500);
                List<String> fields = CfgWizardTest.form(page, wanted);
                // The final page is left with "cancel"; every other page with "next".
                fields.add(name.equals("P99FinalPage") ? "cancel" : "next");
                fields.add("x");
                ui.post("/cfgwizard", fields.toArray(new String[0]));
            }
            assertEquals("P99FinalPage", name);
            String ini = Files.readString(Paths.get("pcnsconfig.ini"));
            assertTrue(ini.contains("mode = single") && ini.contains("IP_1 = 127.0.0.1"), ini);
            // No IP_2 key of any value may remain.
            assertFalse(ini.contains("IP_2"), ini);
        }
        finally
        {
            ui.stop();
            card.stop();
        }
    }
}
