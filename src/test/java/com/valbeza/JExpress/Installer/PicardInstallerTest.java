package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The sibling product's installer (installer/picard.control) driven through its wizard: its
 * pages in the order the control file names them, each refusing what its rule refuses (a folder
 * that is a file, a password that does not match its confirmation, a web port out of range);
 * the detection finds no UPS, so the page to name one by hand follows, not the found UPS's; the
 * payload lands in the chosen folder with the agent's m11.cfg holding the answers; the uninstaller
 * then removes the folder, with what the configuring step wrote.
 */
public class PicardInstallerTest
{
    @Test
    @Timeout(240)
    public void installsWithTheProductsPages() throws Exception
    {
        File target = Files.createTempDirectory("i16-picard").toFile();
        File appDir = new File(target, "agent");
        File aFile = new File(target, "a-file");
        Files.writeString(aFile.toPath(), "x");
        WizardDriver d = new WizardDriver();
        // This walks through the welcome, licence and folder pages and stops on
        // PicardDirectoryPanel.
        d.startPicard(appDir);
        JTextField dir = d.fields().get(0);
        // A path that is an existing file is refused as an install folder.
        d.type(dir, aFile.getPath());
        d.refused();
        d.type(dir, appDir.getPath());
        d.next();
        d.await("PicardDetectUpsTypePanel");
        d.next();
        d.await("PicardDumbUpsTypePanel");
        d.next();
        d.await("PicardUserInfoPanel");
        List<JTextField> user = d.fields();
        d.type(user.get(0), "admin");
        d.type(user.get(1), "secret1");
        // The confirmation differs from the password, so the page must refuse.
        d.type(user.get(2), "secret2");
        d.refused();
        d.type(user.get(2), "secret1");
        d.next();
        d.await("PicardContactPanel");
        d.type(d.fields().get(0), "Jo");
        d.type(d.fields().get(1), "Room 4");
        d.next();
        d.await("PicardWebPortPanel");
        JTextField port = d.fields().get(0);
        // 70000 is above 65535, the largest TCP port.
        d.type(port, "70000");
        d.refused();
        d.type(port, "8081");
        d.next();
        d.await("PicardCommitPanel");
        String summary = WizardDriver.onEdt(() -> WizardDriver.find(d.wizard.getCurrentPanel(), javax.swing.JTextArea.class, null).getText());
        // The summary shows the port and the user, with the password masked.
        assertTrue(summary.contains("8081") && summary.contains("admin") && summary.contains("*******"), summary);
        d.next();
        d.await("PicardRegistrationPanel");
        d.click("No");
        d.next();
        d.await("FinalPanel");
        // The list is compared from LicensePanel on; the pages before it are checked only for
        // order, below.
        assertEquals(List.of("LicensePanel", "DirectoryPanel", "PicardDirectoryPanel", "PicardComponentSelectionPanel",
                             "PicardDetectUpsTypePanel", "PicardBusyDetectPanel", "PicardDumbUpsTypePanel", "PicardUserInfoPanel",
                             "PicardContactPanel", "PicardWebPortPanel", "PicardCommitPanel", "InstallJvmPanel", "InstallFilesPanel",
                             "MenusPanel", "UninstallPanel", "PicardConfiguringPanel", "PicardRegistrationPanel", "FinalPanel"),
                     d.entered.subList(d.entered.indexOf("LicensePanel"), d.entered.size()));
        // The requirements page passes on by itself, so only its position after the welcome page
        // is checked.
        assertTrue(d.entered.indexOf("PicardCheckRequirementsPanel") > d.entered.indexOf("WelcomePanel"), d.entered.toString());

        assertEquals("Demo agent\nThis folder was written by the installer.\n", Files.readString(new File(appDir, "doc/readme.txt").toPath()));
        String cfg = Files.readString(new File(appDir, "m11.cfg").toPath());
        // This m11.cfg is text with Name and Value elements, unlike the serialized map of the main
        // installer.
        for (String value : List.of(appDir.getPath(), "Jo", "Room 4", "8081", "admin", "SecurityPasswords.admin")) {
            assertTrue(cfg.contains("<Value>" + value + "</Value>") || cfg.contains("<Name>" + value + "</Name>"), value + " in " + cfg);
        }
        // The plain password must not appear anywhere in the file.
        assertFalse(cfg.contains("secret1"), "the password is kept only sealed");
        assertTrue(new File(appDir, "bin/startup").isFile());
        // The configuring step writes m11.cfg, so the record lists it as a delfile with its
        // resolved path.
        assertTrue(Files.readString(new File(appDir, "JExpress/uninstaller/uninstall").toPath()).contains("delfile\t" + appDir.getPath() + File.separator + "m11.cfg"));

        d.uninstall(appDir);
    }
}
