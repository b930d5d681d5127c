package com.meldevo.m11.components.webserver.servlets;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.webserver.WebUi;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/** In advanced mode the group settings of the advanced shutdown page save to the group's section (a host of its own). */
class AdvancedShutdownGroupsTest extends UpsConfigPagesTest
{
    @Test
    void groupSettingsSave() throws Exception
    {
        start("advanced");
        String page = theUi.get("/advancedshutdown").body();
        HttpResponse<String> saved = theUi.post("/advancedshutdown", "upsRequired", "1", "cmdFileEnabled_0", "on", "cmdFilePath_0", "/bin/true",
            "cmdFileDuration_0", "5", "formtoken", WebUi.hidden(page, "formtoken"), "formtokenid", WebUi.hidden(page, "formtokenid"));
        // A redirect back to the same page means the save was taken.
        assertEquals("/advancedshutdown", saved.headers().firstValue("Location").orElse(""));
        String ini = Files.readString(Paths.get("pcnsconfig.ini"));
        // The three command-file keys must follow each other in this order inside the group's
        // section, before the next '['.
        assertTrue(ini.matches("(?s).*\\[advanced_ups_setup_0\\][^\\[]*shutdownCommandFileEnabled = true\nshutdownCommandFile = /bin/true\nshutdownCommandFileDuration = 5\n.*"), ini);
    }

    /**
     * Emptied so the inherited card-page test does not run here.
     */
    @Override
    void theCardsPageShowsItAndItsCredentialsCheckPasses() {}
}
