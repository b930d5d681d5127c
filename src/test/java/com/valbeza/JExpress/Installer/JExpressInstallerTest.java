package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * JExpressInstaller on the shipped control file (installer/), driven through its own wizard:
 * its pages in order, a folder that can not be made refused by the folder page, the payload
 * installed into the chosen folder with the uninstall record beside it; then JUninstall, run in
 * that folder on that record, removes what the install wrote.
 */
public class JExpressInstallerTest
{
    @Test
    public void installsThePayloadIntoTheChosenFolder() throws Exception
    {
        File target = Files.createTempDirectory("i16-install").toFile();
        File appDir = new File(target, "Demo Agent");
        File aFile = new File(target, "a-file");
        Files.writeString(aFile.toPath(), "x");
        WizardDriver d = new WizardDriver();
        d.start(WizardDriver.INSTALLER);
        d.await("WelcomePanel");
        d.next();
        d.await("LicensePanel");
        d.click("Agree");
        d.next();
        d.await("DirectoryPanel");
        JTextField dir = WizardDriver.onEdt(() -> WizardDriver.find(d.wizard.getCurrentPanel(), JTextField.class, null));
        WizardDriver.onEdt(() -> { dir.setText(new File(aFile, "sub").getPath()); return null; });
        d.next();
        JDialog refused = d.dialog();
        assertNotNull(refused, "a folder under a file is refused with a notice");
        assertEquals("DirectoryPanel", d.current());
        WizardDriver.onEdt(() -> { WizardDriver.find(refused.getContentPane(), AbstractButton.class, "OK").doClick(); return null; });
        WizardDriver.onEdt(() -> { dir.setText(appDir.getPath()); return null; });
        d.next();
        d.await("FinalPanel");
        assertEquals(List.of("WelcomePanel", "LicensePanel", "DirectoryPanel", "InstallJvmPanel", "InstallFilesPanel", "MenusPanel", "UninstallPanel", "FinalPanel"), d.entered);
        assertEquals("Demo agent\nThis folder was written by the installer.\n", Files.readString(new File(appDir, "doc/readme.txt").toPath()));
        assertTrue(new File(appDir, "bin/agent.sh").canExecute());
        File record = new File(appDir, "JExpress/uninstaller/uninstall");
        assertTrue(Files.readString(record.toPath()).contains("delmanifest\t[$AppDir]"));

        d.uninstall(appDir);
        assertTrue(aFile.exists(), "nothing else is touched");
    }
}
