package com.meldevo.m11.components.webserver.servlets;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.webserver.WebUi;
import com.meldevo.pcns.ServiceManager;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/**
 * Virtualization is the licensed tier: on a Hyper-V install with the refusing licence server, the
 * VM settings page sends the user to the licensing page and a posted setting is not saved.
 */
class VMSettingsPageTest
{
    @Test
    void vmSettingsWithoutALicenceAreRefused() throws Exception
    {
        WebUi ui = new WebUi(new String[] {"VirtualInstall = \n", "VirtualInstall = Hyper-V\n"});
        try
        {
            // The web user is set after the host has started, on the shared auth helper, and
            // before the login.
            ServiceManager.getInstance().getAuthHelper().setPowerChuteUsername("webuser");
            ServiceManager.getInstance().getAuthHelper().setPowerChutePassword("Web-pass1");
            ui.login("webuser", "Web-pass1");
            assertEquals("/licensing", ui.get("/vmsettings").headers().firstValue("Location").orElse(""));
            // Read before the post, so the check after it shows that the refused post left the
            // file unchanged.
            String ini = Files.readString(Paths.get("pcnsconfig.ini"));
            assertEquals("/licensing", ui.post("/vmsettings", "vmshutdownEnabled", "on", "vmshutdownDuration", "120")
                .headers().firstValue("Location").orElse(""));
            assertEquals(ini, Files.readString(Paths.get("pcnsconfig.ini")));
            // The licensing page the user is sent to loads itself.
            assertEquals(200, ui.get("/licensing").statusCode());
        }
        finally
        {
            ui.stop();
        }
    }
}
