package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;

/**
 * JExpressInstaller on the shipped control file (installer/), driven through its own wizard:
 * its pages in order, the main version's among them, a folder that can not be made refused by the
 * folder page, the payload installed into the chosen folder with the uninstall record beside it,
 * the save page's pcnsconfig.ini and m11.cfg in its group1; then JUninstall, run in that folder on
 * that record, removes what the install wrote.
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
        d.await("PCNSWelcomePanel");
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
        // the start page (InitWelcomePanel, named JvmConfigurationPanel) passes on at once, often before the driver listens
        d.entered.remove("JvmConfigurationPanel");
        assertEquals(List.of("PCNSWelcomePanel", "LicensePanel", "OmahaInitPanel", "OmahaCheckRequirementsPanel", "OmahaReinstallUpdatePanel", "DirectoryPanel",
                "ApplicationDirectoryVerifierPanel", "PreFileCopyUpdateActionsPanel", "InstallJvmPanel", "InstallFilesPanel", "OmahaSaveConfigPanel", "OmahaUnixPanel", "MenusPanel", "UninstallPanel", "FinalPanel"), d.entered);
        File group1 = new File(appDir, "group1");
        assertTrue(Files.readAllLines(new File(group1, "pcnsconfig.ini").toPath()).contains("shutdownCommand = " + new File(group1, "bin/shutdown")));
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(new File(group1, "m11.cfg")))) {
            assertEquals(group1.getPath(), ((java.util.Map<?, ?>) in.readObject()).get("host.ApplicationDirectory"));
        }
        assertEquals("Demo agent\nThis folder was written by the installer.\n", Files.readString(new File(appDir, "doc/readme.txt").toPath()));
        assertTrue(new File(appDir, "bin/agent.sh").canExecute());
        File record = new File(appDir, "JExpress/uninstaller/uninstall");
        assertTrue(Files.readString(record.toPath()).contains("delmanifest\t[$AppDir]"));

        d.uninstall(appDir);
        assertTrue(aFile.exists(), "nothing else is touched");
    }

    @Test
    public void theUnixServicePageSetsUpAndStartsTheServiceOnLinux() throws Exception
    {
        // a payload whose group1 holds the Unix scripts; its service script records its start
        File control = WizardDriver.installerWith();
        File target = Files.createTempDirectory("i42-unix").toFile();
        File appDir = new File(target, "my agent"); // a space in the folder name stays in one argument
        File started = new File(target, "started");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(new File(control, "DemoJex.tar.gz"))))) {
            for (Map.Entry<String, String> e : Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "group1/bin/shutdown.sh", "", "group1/bin/notifier.sh", "", "group1/startup.sh", "",
                    "group1/silentInstall.ini", "INSTALL_PATH=GSUB_INSTALL_PATH\n", "group1/powerchute.sh", "#!/bin/sh\necho GSUB_INSTALL_PATH > " + started + "\n").entrySet()) {
                TarArchiveEntry entry = new TarArchiveEntry(e.getKey());
                entry.setSize(e.getValue().length());
                tar.putArchiveEntry(entry);
                tar.write(e.getValue().getBytes());
                tar.closeArchiveEntry();
            }
        }
        // a silent install, in a JVM of its own
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", control + File.pathSeparator + System.getProperty("java.class.path"),
                JExpressInstaller.class.getName(), "-q", appDir.getPath()).directory(target).inheritIO().start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals("INSTALL_PATH=" + appDir, Files.readString(new File(appDir, "group1/silentInstall.ini").toPath()).trim());
        assertEquals(new File(appDir, "group1").getPath(), Files.readString(started.toPath()).trim());
    }
}
