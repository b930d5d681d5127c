package com.meldevo.m11.components.webserver.servlets.cfgwizard;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.webserver.WebUi;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The wizard's virtualization choice, on a host of its own (one session holds the wizard at a time). */
class CfgWizardHyperVTest
{
    /** On a Hyper-V install the wizard takes the virtualization path: the licence pages, then the Hyper-V server's page, then the UPS layout. */
    @Test
    void aHyperVInstallGoesThroughTheLicenceAndHyperVPages() throws Exception
    {
        // Marks the configuration unfinished, the state that finishing the wizard sets back to
        // true. Only the install type changes the path.
        WebUi ui = new WebUi(new String[] {"ConfigComplete = true", "ConfigComplete = false", "VirtualInstall = \n", "VirtualInstall = Hyper-V\n"});
        try
        {
            List<String> pages = new ArrayList<>();
            // Bounded at seven pages, the UPS layout page being the last one checked.
            while (pages.size() < 7)
            {
                String page = ui.get("/cfgwizard").body();
                pages.add(CfgWizardTest.pageName(page));
                List<String> fields = CfgWizardTest.form(page, Map.of());
                // Every page is posted with its default values and the "next" button.
                fields.add("next");
                fields.add("x");
                ui.post("/cfgwizard", fields.toArray(new String[0]));
            }
            assertEquals(List.of("P01WelcomePage", "CEIPPage", "P11IpConfigurationPage", "LicensingPage", "LicensingDetailsPage",
                "HyperVServerDetailsPage", "UpsLayoutPage"), pages);
        }
        finally
        {
            ui.stop();
        }
    }
}
