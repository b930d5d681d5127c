package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/**
 * CopyClassFiles named by the control file as a page after the folder page, run by the wizard in
 * a JVM of its own (each test class has one; a second wizard would find the first one's window).
 */
public class CopyClassFilesTest
{
    @Test
    public void aClassFileThatCanNotBeCopiedStaysWhereItWas() throws Exception
    {
        // the chosen folder holds a class file and the uninstall folder, but no build package folder to copy into
        File appDir = Files.createTempDirectory("i57-classes").toFile();
        new File(appDir, "JExpress").mkdir();
        File aClass = new File(appDir, "Setup.class");
        Files.writeString(aClass.toPath(), "x");
        WizardDriver d = new WizardDriver();
        d.start(WizardDriver.installerWith("customBeforeInstallWizardPanelClass=", "customAfterWelcomeWizardPanelClass=", "customAfterLicenseWizardPanelClass=",
                "customAfterDirectoryWizardPanelClass=com.valbeza.JExpress.Installer.CopyClassFiles", "customAfterFilesInstalledWizardPanelClass=", "customAfterInstallWizardPanelClass="));
        d.await("WelcomePanel");
        d.next();
        d.await("LicensePanel");
        d.click("Agree");
        d.next();
        d.await("DirectoryPanel");
        d.type(d.fields().get(0), appDir.getPath());
        d.next();
        JDialog overwrite = d.dialog();
        WizardDriver.onEdt(() -> { WizardDriver.find(overwrite.getContentPane(), AbstractButton.class, "Overwrite").doClick(); return null; });
        d.await("FinalPanel");
        assertTrue(d.entered.contains(CopyClassFiles.class.getName()), d.entered.toString());
        assertTrue(aClass.exists());
    }
}
