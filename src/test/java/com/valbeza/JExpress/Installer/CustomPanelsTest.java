package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The custom panels a control file names (here after the welcome page): the main version's
 * (PCNS, HyperV, Omaha) and the older Omaha installer's, each built by the wizard in the order
 * named and opened in turn.
 */
public class CustomPanelsTest
{
    static final List<String> NAMED = List.of("PCNSWelcomePanel", "HyperVWelcomePanel", "OmahaInstallTypePanel", "OmahaCheckRequirementsPanel");

    @Test
    public void theNamedPanelsOpenAfterTheWelcomePage() throws Exception
    {
        WizardDriver d = new WizardDriver();
        // The lines are appended to a copy of the shipped control file; the names are
        // space-separated and built in that order.
        d.start(WizardDriver.installerWith("customAfterWelcomeWizardPanelClass=" + String.join(" ", NAMED), "customBeforeInstallWizardPanelClass="));
        List<String> names = d.panelNames();
        // Index 0 is the welcome page, so the named panels must sit at positions 1 to 4.
        assertEquals(NAMED, names.subList(1, 1 + NAMED.size()), names.toString());
        d.await("WelcomePanel");
        d.next();
        d.await("PCNSWelcomePanel");
        d.next();
        d.await("HyperVWelcomePanel");
        d.next();
        d.await("OmahaInstallTypePanel");
        // "Custom" is the button's action command, not its label.
        d.command("Custom");
        // the requirements page checks this machine and goes on by itself to the licence page
        d.await("LicensePanel");
        assertEquals(List.of("WelcomePanel", "PCNSWelcomePanel", "HyperVWelcomePanel", "OmahaInstallTypePanel", "OmahaCheckRequirementsPanel", "LicensePanel"), d.entered);
    }
}
