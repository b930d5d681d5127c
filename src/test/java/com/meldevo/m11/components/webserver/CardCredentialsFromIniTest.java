package com.meldevo.m11.components.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/**
 * A silent install or a converted configuration leaves the card's user, password and phrase as
 * ini keys: the host's start takes them into m11.cfg, where the card link and the login read
 * them, and clears them from the ini.
 */
class CardCredentialsFromIniTest
{
    @Test
    void theStartTakesTheCardCredentialsOfTheIniIntoM11AndClearsThem() throws Exception
    {
        // The first string is the section header written as a regular expression. The second
        // repeats the header followed by the three keys.
        WebUi web = new WebUi(new String[] {"\\[NetworkManagementCard\\]\n",
            "[NetworkManagementCard]\nusername = apc\npassword = Ini-pass-0001\nauthenticationPhrase = ini phrase 0001\n"});
        try
        {
            AuthHelper auth = ServiceManager.getInstance().getAuthHelper();
            assertEquals("apc", auth.getPowerChuteUsername());
            assertEquals("Ini-pass-0001", auth.getPowerChutePassword());
            assertEquals("ini phrase 0001", auth.getAuthenticationPhrase());
            for (String file : new String[] {"pcnsconfig.ini", "pcnsconfig_backup.ini"})
                assertFalse(Files.readString(Paths.get(file)).matches("(?s).*(username|password|authenticationPhrase) =.*"), file);
            // orElse("") turns a missing Location header into a failed assert instead of an
            // exception.
            assertTrue(web.login("apc", "Ini-pass-0001").headers().firstValue("Location").orElse("").endsWith("/index.html"));
        }
        finally
        {
            web.stop();
        }
    }
}
